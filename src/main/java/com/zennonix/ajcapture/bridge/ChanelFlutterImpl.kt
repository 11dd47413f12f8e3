/*
 * Implements the calls the Flutter side makes into native Android code: finishing channel setup,
 * push-service setup and token lookup, a message stub, a flag, and a survey of the device's rear
 * cameras. A push payload left in `MainActivity.customContent` is forwarded to Flutter through
 * `NativeToFlutter.api` once `channelInitComplete` runs, so `NativeToFlutter.setUp` must have run
 * before then. The camera survey first walks `CameraManager.cameraIdList`, then probes IDs
 * numbered above the last listed one until a lookup fails. Each usable rear camera becomes a
 * `CameraFocalLengthInfo` with focal lengths, zoom range, view angles and capability flags. The
 * results go back through the callback in two lists.
 */
package com.zennonix.ajcapture.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import com.zennonix.ajcapture.MainActivity
import unnamed.CameraFocalLengthInfo
import unnamed.CameraFocalLengthResult
import unnamed.FlutterToNativeApi
import unnamed.MessageData
import kotlin.math.atan
import kotlin.math.sqrt

/**
 * Holds only the Context it is built with; every push, permission and camera call uses it, and
 * `initTpnsPush` casts it to Activity to request a permission.
 */
class ChanelFlutterImpl(private val context: Context) : FlutterToNativeApi {
    
    override fun channelInitComplete() {
        // `MainActivity.customContent` is shared static state: another part of the app stores a
        // push payload there, and this method consumes it.
        val pendingContent = MainActivity.customContent
        // Null and empty payloads are both ignored, so nothing is sent to Flutter and the field is
        // left as it is.
        if (!pendingContent.isNullOrEmpty()) {
            Log.e("推送","点击了")
            // Reading the `lateinit` api before `NativeToFlutter.setUp` throws
            // `UninitializedPropertyAccessException`, so the channel must be set up before this
            // call.
            NativeToFlutter.api.onPushClicked(pendingContent) { }
            // Clearing the field after forwarding means a second call to this method does not
            // deliver the same payload again.
            MainActivity.customContent = null
        }
    }

    /**
     * Ignores the message contents and reports success with true to every caller.
     */
    override fun sendMessage(message: MessageData, callback: (Result<Boolean>) -> Unit) {
        callback(Result.success(true))
    }

    override fun initTpnsPush() {
        // 检查并请求通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only Android 13 and later check this runtime permission; older versions skip
            // straight to push configuration.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous and the result (request code 101) goes to the
                // activity's permission callback. Push registration below goes ahead without
                // waiting for the user's answer.
                ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    101
                )
            }
        }
        // Each setting is applied before `registerPush`, so it is in effect when registration
        // starts.
        XGPushConfig.enableDebug(context, true)
        XGPushConfig.setOppoPushAppId(context, "YOUR_OPPO_PUSH_APP_ID")
        XGPushConfig.setOppoPushAppKey(context, "YOUR_OPPO_PUSH_APP_KEY")
        XGPushConfig.setMiPushAppId(context, "YOUR_MI_PUSH_APP_ID")
        XGPushConfig.setMiPushAppKey(context, "YOUR_MI_PUSH_APP_KEY")
        XGPushConfig.setMzPushAppId(context, "YOUR_MZ_PUSH_APP_ID")
        XGPushConfig.setMzPushAppKey(context, "YOUR_MZ_PUSH_APP_KEY")
        XGPushConfig.enableOtherPush(context, true)
//注册tpns推送服务
        XGPushManager.registerPush(context, object : XGIOperateCallback {
            // `data` holds the device token on success; it is only logged here, and callers read
            // it later through `getTpnsToken`.
            override fun onSuccess(data: Any?, flag: Int) {
                // Log token info
                Log.d("TPush", "注册成功，设备token为：$data")
            }

            // A failed registration is only logged, so nothing tells the Flutter side that push
            // setup failed.
            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                // Log error info
                Log.d("TPush", "注册失败，错误码：$errCode,错误信息：$msg")
            }
        })
    }

    override fun getTpnsToken():String {
        // Turns a null token into an empty string, so Flutter always gets a non-null String, for
        // example before registration has finished.
        return XGPushConfig.getToken(context) ?: ""
    }

    /**
     * Reports through the callback exactly once on the normal path: success with both lists, even
     * if both are empty, or failure if the camera service or ID list cannot be read.
     */
    override fun getCameraFocalLengthInfo(callback: (Result<CameraFocalLengthResult>) -> Unit) {
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val normalCameras = mutableListOf<CameraFocalLengthInfo>()
            val hiddenCameras = mutableListOf<CameraFocalLengthInfo>()
            // Read once and reused: the first loop walks it, and its last entry sets where the
            // probe for unlisted IDs starts.
            val cameraIdList = cameraManager.cameraIdList
            
            // 遍历所有摄像头
            for (cameraId in cameraIdList) {
                try {
                    // Each camera has its own try block, so one camera whose characteristics
                    // cannot be read is logged and skipped without ending the survey.
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    
                    // 检查是否为后置摄像头 (LENS_FACING_BACK = 1)
                    val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    // A null LENS_FACING also fails this test, so only cameras that report
                    // themselves as rear-facing are kept.
                    if (lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                        Log.d("CameraFocalLength", "Camera $cameraId: 不是后置摄像头，跳过")
                        continue
                    }
                    
                    // 获取焦距信息
                    val availableFocalLengths = characteristics.get(
                        CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                    )
                    
                    // A camera with no focal-length array is skipped, so the min and max below
                    // always see at least one value and never fall back to 0.
                    if (availableFocalLengths == null || availableFocalLengths.isEmpty()) {
                        Log.w("CameraFocalLength", "Camera $cameraId: 没有可用的焦距信息")
                        continue
                    }
                    
                    val focalLengthMin = availableFocalLengths.minOrNull() ?: 0f
                    val focalLengthMax = availableFocalLengths.maxOrNull() ?: 0f
                    // The first entry of the reported array is taken as the current focal length;
                    // the view angles below are based on it.
                    val focalLengthCurrent = availableFocalLengths[0]
                    
                    // 计算变焦能力
                    var zoomRatioMin = 1.0
                    // Defaults of 1.0 remain when the key is missing. On Android 10 and below the
                    // minimum always stays 1.0 and only the maximum comes from the digital zoom
                    // limit.
                    var zoomRatioMax = 1.0
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Android 11+ 使用 CONTROL_ZOOM_RATIO_RANGE
                        characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { range ->
                            zoomRatioMin = range.lower.toDouble()
                            // On Android 11+ the lower bound may be below 1.0 on devices whose
                            // zoom range reaches wider than the default view.
                            zoomRatioMax = range.upper.toDouble()
                        }
                    } else {
                        // Android 10 及以下使用 SCALER_AVAILABLE_MAX_DIGITAL_ZOOM
                        characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.let { maxZoom ->
                            zoomRatioMax = maxZoom.toDouble()
                        }
                    }
                    
                    // 计算视角
                    var horizontalViewAngle = 0.0
                    var verticalViewAngle = 0.0
                    var diagonalViewAngle = 0.0
                    
                    // If the sensor's physical size is missing, all three angles stay 0.0.
                    characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.let { sensorSize ->
                        val sensorWidth = sensorSize.width
                        val sensorHeight = sensorSize.height
                        // Example: a 6.4 x 4.8 mm sensor gives a diagonal of sqrt(40.96 + 23.04) =
                        // 8.0 mm.
                        val sensorDiagonal = sqrt((sensorWidth * sensorWidth + sensorHeight * sensorHeight).toDouble()).toFloat()
                        
                        // 视角计算公式: 2 * arctan(传感器尺寸 / (2 * 焦距))
                        val effectiveFocalLength = focalLengthCurrent * 2
                        
                        // 水平视角 (使用传感器宽度)
                        horizontalViewAngle = Math.toDegrees(2 * atan((sensorWidth / effectiveFocalLength).toDouble()))
                        
                        // 垂直视角 (使用传感器高度)
                        verticalViewAngle = Math.toDegrees(2 * atan((sensorHeight / effectiveFocalLength).toDouble()))
                        
                        // 对角线视角
                        diagonalViewAngle = Math.toDegrees(2 * atan((sensorDiagonal / effectiveFocalLength).toDouble()))
                    }
                    
                    // 检查是否支持向后兼容的基本功能
                    val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    // A null capability array makes this flag and the next one false.
                    val supportsRawFunction = capabilities?.contains(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
                    ) ?: false
                    
                    val supportsDepthFunction = capabilities?.contains(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT
                    ) ?: false
                    
                    // 检查是否支持预览功能
                    val streamConfigMap = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                    )
                    // True only when the camera lists at least one output size for SurfaceTexture;
                    // a missing stream map gives false.
                    val supportsPreviewFunction = streamConfigMap?.getOutputSizes(
                        SurfaceTexture::class.java
                    )?.isNotEmpty() ?: false
                    
                    // 添加到常规摄像头列表
                    val cameraInfo = CameraFocalLengthInfo(
                        cameraId = cameraId,
                        focalLengthCurrent = focalLengthCurrent,
                        focalLengthMin = focalLengthMin,
                        focalLengthMax = focalLengthMax,
                        zoomRatioMin = zoomRatioMin,
                        zoomRatioMax = zoomRatioMax,
                        horizontalViewAngle = horizontalViewAngle,
                        verticalViewAngle = verticalViewAngle,
                        diagonalViewAngle = diagonalViewAngle,
                        supportsRawFunction = supportsRawFunction,
                        supportsDepthFunction = supportsDepthFunction,
                        supportsPreviewFunction = supportsPreviewFunction
                    )
                    
                    normalCameras.add(cameraInfo)
                    
                } catch (e: Exception) {
                    Log.e("CameraFocalLength", "获取常规摄像头 $cameraId 焦距信息失败", e)
                }
            }
            
            // 扫描隐藏摄像头（从列表中最后一个ID之后开始递增扫描）
            if (cameraIdList.isNotEmpty()) {
                try {
                    // Uses the last listed ID, not the largest one. Example: IDs "0","1","2","3"
                    // start the probe at 4. A non-numeric last ID such as "back" gives -1 and
                    // skips the probe.
                    val maxCameraId = cameraIdList.last().toIntOrNull() ?: -1
                    if (maxCameraId >= 0) {
                        Log.d("CameraFocalLength", "开始扫描隐藏摄像头，起始ID: ${maxCameraId + 1}")
                        
                        // 从最后ID+1开始往上扫描，直到出现异常为止
                        var currentId = maxCameraId + 1
                        // The only exit is the exception raised when `getCameraCharacteristics` is
                        // given an ID the device does not know. The first such gap ends the scan,
                        // so IDs beyond the gap are never tried.
                        while (true) {
                            try {
                                val hiddenCameraId = currentId.toString()
                                val characteristics = cameraManager.getCameraCharacteristics(hiddenCameraId)
                                
                                // 检查是否为后置摄像头
                                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                                if (lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                                    Log.d("CameraFocalLength", "隐藏摄像头 $hiddenCameraId: 不是后置摄像头，跳过")
                                    // Every path that keeps looping must advance the ID first; a
                                    // continue without the increment would query the same ID
                                    // forever.
                                    currentId++
                                    continue
                                }
                                
                                // 获取焦距信息
                                val availableFocalLengths = characteristics.get(
                                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                                )
                                
                                // Same filter as the first loop: no focal lengths means the ID is
                                // skipped, but the scan goes on.
                                if (availableFocalLengths == null || availableFocalLengths.isEmpty()) {
                                    Log.w("CameraFocalLength", "隐藏摄像头 $hiddenCameraId: 没有可用的焦距信息")
                                    currentId++
                                    continue
                                }
                                
                                val focalLengthMin = availableFocalLengths.minOrNull() ?: 0f
                                val focalLengthMax = availableFocalLengths.maxOrNull() ?: 0f
                                val focalLengthCurrent = availableFocalLengths[0]
                                
                                // 计算变焦能力
                                var zoomRatioMin = 1.0
                                var zoomRatioMax = 1.0
                                
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { range ->
                                        zoomRatioMin = range.lower.toDouble()
                                        zoomRatioMax = range.upper.toDouble()
                                    }
                                } else {
                                    characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.let { maxZoom ->
                                        zoomRatioMax = maxZoom.toDouble()
                                    }
                                }
                                
                                // 计算视角
                                var horizontalViewAngle = 0.0
                                var verticalViewAngle = 0.0
                                var diagonalViewAngle = 0.0
                                
                                characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.let { sensorSize ->
                                    val sensorWidth = sensorSize.width
                                    val sensorHeight = sensorSize.height
                                    val sensorDiagonal = sqrt((sensorWidth * sensorWidth + sensorHeight * sensorHeight).toDouble()).toFloat()
                                    
                                    // Same view-angle formula as the listed cameras, so the two
                                    // lists give comparable values.
                                    val effectiveFocalLength = focalLengthCurrent * 2
                                    
                                    horizontalViewAngle = Math.toDegrees(2 * atan((sensorWidth / effectiveFocalLength).toDouble()))
                                    verticalViewAngle = Math.toDegrees(2 * atan((sensorHeight / effectiveFocalLength).toDouble()))
                                    diagonalViewAngle = Math.toDegrees(2 * atan((sensorDiagonal / effectiveFocalLength).toDouble()))
                                }
                                
                                // 检查是否支持向后兼容的基本功能
                                val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                                val supportsRawFunction = capabilities?.contains(
                                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
                                ) ?: false
                                
                                val supportsDepthFunction = capabilities?.contains(
                                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT
                                ) ?: false
                                
                                // 检查是否支持预览功能
                                val streamConfigMap = characteristics.get(
                                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                                )
                                val supportsPreviewFunction = streamConfigMap?.getOutputSizes(
                                    SurfaceTexture::class.java
                                )?.isNotEmpty() ?: false
                                
                                // 添加到隐藏摄像头列表
                                val hiddenCameraInfo = CameraFocalLengthInfo(
                                    cameraId = hiddenCameraId,
                                    focalLengthCurrent = focalLengthCurrent,
                                    focalLengthMin = focalLengthMin,
                                    focalLengthMax = focalLengthMax,
                                    zoomRatioMin = zoomRatioMin,
                                    zoomRatioMax = zoomRatioMax,
                                    horizontalViewAngle = horizontalViewAngle,
                                    verticalViewAngle = verticalViewAngle,
                                    diagonalViewAngle = diagonalViewAngle,
                                    supportsRawFunction = supportsRawFunction,
                                    supportsDepthFunction = supportsDepthFunction,
                                    supportsPreviewFunction = supportsPreviewFunction
                                )
                                
                                hiddenCameras.add(hiddenCameraInfo)
                                Log.d("CameraFocalLength", "隐藏后置摄像头 $hiddenCameraId: current=${focalLengthCurrent}mm, min=${focalLengthMin}mm, max=${focalLengthMax}mm")
                                
                                // Advancing after a successful add moves the probe to the next ID.
                                currentId++
                                
                            } catch (e: Exception) {
                                // 出现异常时视为没有更多摄像头，结束循环
                                Log.d("CameraFocalLength", "隐藏摄像头扫描结束，最后尝试ID: $currentId")
                                // Whatever caused the exception, here it counts as running out of
                                // cameras, so hidden cameras found before it are kept.
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures outside the probe loop itself. The listed cameras already
                    // gathered are still returned.
                    Log.e("CameraFocalLength", "扫描隐藏摄像头失败", e)
                }
            }
            
            Log.d("CameraFocalLength", "总共找到 ${normalCameras.size} 个常规后置摄像头")
            Log.d("CameraFocalLength", "总共找到 ${hiddenCameras.size} 个隐藏后置摄像头")
            
            // The two lists stay separate, so Flutter can tell cameras the system lists apart from
            // those found only by probing.
            val result = CameraFocalLengthResult(
                normalCameras = normalCameras,
                hiddenCameras = hiddenCameras
            )
            
            callback(Result.success(result))
            
        } catch (e: Exception) {
            Log.e("CameraFocalLength", "获取摄像头焦距信息失败", e)
            // Reached only if an exception escapes the per-camera catch blocks, for example from
            // getting the camera service or its ID list.
            callback(Result.failure(e))
        }
    }

    override fun getAllowEnvSwitch(): Boolean {
        // Always returns false on this platform, whatever the build or device state.
        return false
    }

}
