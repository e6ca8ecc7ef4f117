/*
 * Passes phone, password and device name straight to the session's login call.
 */
package id.raldaza.ui

import id.raldaza.session.SessionController

suspend fun loginSession(
    session: SessionController,
    phone: String,
    password: String,
    deviceName: String,
) = session.login(phone, password, deviceName)
