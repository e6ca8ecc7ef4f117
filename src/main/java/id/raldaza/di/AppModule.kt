package id.raldaza.di

import id.raldaza.api.RaldazaApi
import id.raldaza.api.StorageClient
import id.raldaza.customer.CustomerController
import id.raldaza.db.LocalDatabase
import id.raldaza.plantings.PlantingCache
import id.raldaza.plantings.PlantingsController
import id.raldaza.plantings.SqlPlantingCache
import id.raldaza.session.NoSessionTransfers
import id.raldaza.session.SessionController
import id.raldaza.session.SessionStore
import id.raldaza.session.SessionTransfers
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The app's object graph as a Koin module.
 *
 * The [api], [storage] client and [database] are created by the caller and handed in; their
 * [onClose] handlers release them when Koin closes the instances. The [store] is shared with the
 * single [SessionController], which is wired to the given [transfers].
 *
 * The `PhotoReporting` dependency of [PlantingsController] is optional and resolved only if
 * another module provides it.
 */
fun appModule(
    api: RaldazaApi,
    store: SessionStore,
    database: LocalDatabase,
    storage: StorageClient,
    transfers: SessionTransfers = NoSessionTransfers,
): Module = module {
    // Koin calls close only when it closes this instance; the callback receives a nullable value.
    single<RaldazaApi> { api }.onClose { it?.close() }
    single<StorageClient> { storage }.onClose { it?.close() }
    // Without onClose, closing Koin leaves the store open.
    single<SessionStore> { store }
    single<SessionController> { SessionController(get(), get(), transfers) }
    single<CustomerController> { CustomerController(get(), get()) }
    single<LocalDatabase> { database }.onClose { it?.close() }
    // Koin resolves get() lazily by type, so declaring the database after its users works.
    single<PlantingCache> { SqlPlantingCache(get()) }
    // getOrNull passes null when no module defines PhotoReporting, so resolution never fails on
    // it.
    single<PlantingsController> { PlantingsController(get(), get(), get(), getOrNull()) }
}
