/*
 * Forwards the registration fields and device name unchanged to the session's register call,
 * returning its result.
 */
package id.raldaza.ui

import id.raldaza.session.SessionController

suspend fun registerAccount(
    session: SessionController,
    name: String,
    phone: String,
    password: String,
    passwordConfirm: String,
    deviceName: String,
) = session.register(name, phone, password, passwordConfirm, deviceName)
