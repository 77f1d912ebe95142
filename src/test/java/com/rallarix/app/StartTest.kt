/*
 * Tests registration against AppCase's engine. After launch the stored token and key pair are
 * compared with what the engine recorded. The engine's state is then changed, and ensureRegistered
 * is called directly on the worker-free test thread. Whether the token survives depends on how the
 * engine answered.
 */
package com.rallarix.app

import app.ui.ApiException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class StartTest : AppCase() {
    @Test
    fun launchRegistersTheDeviceAndShowsTheUnpaidCard() {
        val a = launch().get()
        val token = a.phone.getToken()
        assertTrue(engine.knows(token))
        // The engine must hold the same public key the tunnel uses, compared as base64.
        assertEquals(a.phone.getKeyPair().publicKey.toBase64(), engine.publicKeyOf(token))
        assertEquals("No package", text(a, R.id.chipText))
        assertEquals("You have no package right now.", text(a, R.id.statusNote))
    }

    @Test
    fun aDroppedIdentityIsReplacedAndRegisteredAgain() {
        val a = launch().get()
        val old = a.phone.getToken()
        // Once the engine forgets the token, the next ensureRegistered treats the identity as
        // dropped.
        engine.forget(old)
        a.phone.ensureRegistered()
        val now = a.phone.getToken()
        assertNotEquals(old, now)
        assertTrue(engine.knows(now))
        assertEquals(a.phone.getKeyPair().publicKey.toBase64(), engine.publicKeyOf(now))
    }

    @Test
    fun anyOtherErrorReachesTheCaller() {
        val a = launch().get()
        val token = a.phone.getToken()
        // A page that is not the engine's JSON answers 404 too: that must not cost the identity.
        System.setProperty("engine.url", url + "elsewhere/")
        try {
            a.phone.ensureRegistered()
            fail("no error")
        } catch (e: ApiException) {
            assertEquals(404, e.code)
            assertFalse(e.retryable)
        }
        // Unlike the forgotten-token case, this 404 leaves the stored token in place.
        assertEquals(token, a.phone.getToken())
    }
}
