/*
 * These tests exercise MainActivity's FlutterToNativeApi methods by sending Dart-side calls
 * through the call helper and checking each reply, which is [result] on success or [code, message,
 * details] on error. The ListedCameras shadow replaces the camera id list with its ids or throws
 * while fail is set. A test can therefore register a camera yet leave it unlisted, or make listing
 * fail. The shadow's state is shared by all tests, so tearDown first destroys every launched
 * activity and then resets that state.
 */
package com.zennonix.ajcapture

import android.Manifest.permission.POST_NOTIFICATIONS
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.SizeF
import io.flutter.embedding.engine.dart.DartSide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

/** Camera shadows whose id list the test sets, so a known camera can be left unlisted (hidden). */
@Implements(CameraManager::class)
class ListedCameras : ShadowCameraManager() {
    /**
     * Shared by every shadow instance, so it must be reset after each test.
     */
    companion object {
        var ids: Array<String>? = null
        var fail = false
    }

    @Implementation
    override fun getCameraIdList(): Array<String> {
        if (fail) throw CameraAccessException(CameraAccessException.CAMERA_ERROR)
        // Null ids falls back to the cameras registered through addCamera.
        return ids ?: super.getCameraIdList()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ListedCameras::class])
class ChanelFlutterImplTest {
    @After
    fun tearDown() {
        closeAll()
        ListedCameras.ids = null
        ListedCameras.fail = false
    }

    @Test
    fun sendMessageAnswersTrueAndEnvSwitchFalse() {
        val activity = launch().get()
        assertEquals(listOf(true), activity.call("sendMessage", DartSide.Typed(129, listOf("hello"))))
        assertEquals(listOf(false), activity.call("getAllowEnvSwitch"))
    }

    @Test
    fun pushRegistrationAsksForPermissionAndKeepsItsTokenAcrossLaunches() {
        // The controller is kept so the first activity can be destroyed before relaunching; the
        // second launch must then answer the token stored by the first.
        val first = launch()
        val activity = first.get()
        // Before registration the token answers an empty string, not null.
        assertEquals(listOf(""), activity.call("getTpnsToken"))
        assertEquals(listOf(null), activity.call("initTpnsPush"))
        // A fresh app lacks POST_NOTIFICATIONS, so initTpnsPush must ask for it, with request code
        // 101.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)
        // Registration has already reported by the time the call returns.
        val token = activity.call("getTpnsToken")[0] as String
        assertTrue(token.isNotEmpty())
        first.destroy()
        assertEquals(listOf(token), launch().get().call("getTpnsToken"))
    }

    @Test
    fun grantedNotificationPermissionIsNotAskedFor() {
        // Granting the permission first means no request is made, yet registration still yields a
        // token.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        val activity = launch().get()
        activity.call("initTpnsPush")
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue((activity.call("getTpnsToken")[0] as String).isNotEmpty())
    }

    /**
     * A null focalLengths leaves the key unset, modelling a camera without focal-length data;
     * every camera gets a 0.5–8 zoom range and a 6.4 × 4.8 mm sensor.
     */
    private fun camera(id: String, facing: Int, focalLengths: FloatArray? = floatArrayOf(4f, 6f)) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            focalLengths?.let { set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, it) }
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(0.5f, 8f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        }
        // Registering with the manager makes the camera openable even when ListedCameras.ids
        // leaves it out.
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera(id, chars)
    }

    @Suppress("UNCHECKED_CAST")
    private fun focalInfo() = launch().get().call("getCameraFocalLengthInfo")[0] as List<List<List<Any?>>>

    @Test
    fun focalInfoAnswersListedRearCamerasAndAHiddenOneFoundByProbing() {
        camera("0", LENS_FACING_BACK)
        camera("1", LENS_FACING_FRONT)
        camera("2", LENS_FACING_BACK, floatArrayOf(2.5f))
        // Camera "2" is registered but unlisted, so only probing can find it.
        ListedCameras.ids = arrayOf("0", "1")
        val (normal, hidden) = focalInfo()
        val rear = normal.single()
        // For focal lengths [4, 6] the row is the id, then 4, 4 and 6, then the zoom range 0.5 and
        // 8.
        assertEquals(listOf("0", 4.0, 4.0, 6.0, 0.5, 8.0), rear.take(6))
        // For a 6.4 × 4.8 mm sensor at 4 mm: 2·atan(3.2/4) ≈ 77.32°, 2·atan(2.4/4) ≈ 61.93°, and
        // the 8 mm diagonal gives 2·atan(4/4) = 90°.
        assertEquals(77.32, rear[6] as Double, 0.01)
        assertEquals(61.93, rear[7] as Double, 0.01)
        assertEquals(90.0, rear[8] as Double, 0.01)
        assertEquals(listOf(true, false, false), rear.drop(9))
        // A single focal length of 2.5 fills all three focal values.
        assertEquals(listOf("2", 2.5, 2.5, 2.5), hidden.single().take(4))
    }

    @Test
    fun probingSkipsFrontAndFocalLessCamerasAndStopsAtAGapAndAFailingListedCameraIsLeftOut() {
        camera("0", LENS_FACING_BACK)
        camera("6", LENS_FACING_FRONT)
        camera("7", LENS_FACING_BACK, null)
        camera("8", LENS_FACING_BACK)
        // Probing skips front camera 6 and focal-less camera 7, finds 8, and stops at the missing
        // id 9, so 10 is never reached.
        camera("10", LENS_FACING_BACK)
        // Reading "5" throws; that camera is dropped while "0" is still answered.
        ListedCameras.ids = arrayOf("0", "5") // "5" is unknown: reading it throws
        val (normal, hidden) = focalInfo()
        assertEquals(listOf("0"), normal.map { it[0] })
        assertEquals(listOf("8"), hidden.map { it[0] })
    }

    @Test
    fun unreadableCameraListAnswersAnError() {
        // Listing throws CameraAccessException, so the reply is the three-element error whose code
        // is the exception's simple class name.
        ListedCameras.fail = true
        val reply = launch().get().call("getCameraFocalLengthInfo")
        assertEquals(3, reply.size)
        assertEquals("CameraAccessException", reply[0])
    }
}
