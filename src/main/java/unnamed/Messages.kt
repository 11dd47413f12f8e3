// The generated bridge between the Dart app and Android. Each method has its own channel,
// "dev.flutter.pigeon.unnamed.<Api>.<method>"; its arguments travel as a list, its reply as
// [result] or, on error, [code, message, details].
package unnamed

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A success reply is a one-element list even when the result is null, which keeps it apart from
 * the three-element error list.
 */
private fun wrapResult(result: Any?): List<Any?> = listOf(result)

private fun wrapError(exception: Throwable): List<Any?> =
  if (exception is FlutterError) {
    listOf(exception.code, exception.message, exception.details)
  } else {
    // Any other exception reports its class name as code, its text as message and its stack trace
    // as details.
    listOf(exception.javaClass.simpleName, exception.toString(), Log.getStackTraceString(exception))
  }

/** An error reply of the other side: its code, message and details. */
class FlutterError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

/** A message from the Dart app; none of its fields is read here. */
class MessageData {
  companion object {
    /**
     * The list's contents are ignored, so every decoded message is an empty MessageData.
     */
    fun fromList(list: List<Any?>): MessageData = MessageData()
  }
}

data class CameraFocalLengthInfo(
  val cameraId: String,
  val focalLengthCurrent: Float,
  val focalLengthMin: Float,
  val focalLengthMax: Float,
  val zoomRatioMin: Double,
  val zoomRatioMax: Double,
  val horizontalViewAngle: Double,
  val verticalViewAngle: Double,
  val diagonalViewAngle: Double,
  val supportsRawFunction: Boolean,
  val supportsDepthFunction: Boolean,
  val supportsPreviewFunction: Boolean
) {
  /**
   * The list order is the encoded field order, so reordering it changes which position each field
   * arrives at.
   */
  fun toList(): List<Any?> = listOf(
    cameraId, focalLengthCurrent, focalLengthMin, focalLengthMax, zoomRatioMin, zoomRatioMax,
    horizontalViewAngle, verticalViewAngle, diagonalViewAngle,
    supportsRawFunction, supportsDepthFunction, supportsPreviewFunction
  )
}

data class CameraFocalLengthResult(
  val normalCameras: List<CameraFocalLengthInfo>,
  val hiddenCameras: List<CameraFocalLengthInfo>
) {
  /**
   * Both lists go through writeValue again, so each CameraFocalLengthInfo inside them gets its own
   * tag 130.
   */
  fun toList(): List<Any?> = listOf(normalCameras, hiddenCameras)
}

private object MessagesCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // Type 129 is read as a list and turned into MessageData; a value that is not a list decodes
      // to null.
      129.toByte() -> (readValue(buffer) as? List<Any?>)?.let { MessageData.fromList(it) }
      else -> super.readValueOfType(type, buffer)
    }
  }

  /**
   * Here the two result classes get custom tags, 130 and 131, each written as the tag byte
   * followed by its toList form; every other value uses the standard encoding.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is CameraFocalLengthInfo -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is CameraFocalLengthResult -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}

/** Calls from the Dart app into Android. */
interface FlutterToNativeApi {
  fun channelInitComplete()
  fun sendMessage(message: MessageData, callback: (Result<Boolean>) -> Unit)
  fun initTpnsPush()
  fun getTpnsToken(): String
  fun getCameraFocalLengthInfo(callback: (Result<CameraFocalLengthResult>) -> Unit)
  fun getAllowEnvSwitch(): Boolean

  companion object {
    /**
     * One codec object serves both directions, including NativeToFlutterApi's channel.
     */
    val codec: MessageCodec<Any?> by lazy { MessagesCodec }

    /** Hands each Dart call to api (null removes the handlers) and sends back its result or error. */
    fun setUp(binaryMessenger: BinaryMessenger, api: FlutterToNativeApi?) {
      // Each method gets its own channel; calling setUp again replaces the handlers registered
      // under the same names.
      fun handle(method: String, body: (FlutterToNativeApi, List<Any?>, (List<Any?>) -> Unit) -> Unit) {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.unnamed.FlutterToNativeApi.$method", codec)
        if (api == null) {
          channel.setMessageHandler(null)
          return
        }
        channel.setMessageHandler { message, reply ->
          try {
            // A missing or non-list message counts as no arguments; an exception thrown while the
            // body runs becomes an error reply, while errors of later callbacks come through
            // Result.
            body(api, message as? List<Any?> ?: emptyList()) { reply.reply(it) }
          } catch (exception: Throwable) {
            reply.reply(wrapError(exception))
          }
        }
      }
      handle("channelInitComplete") { impl, _, reply ->
        impl.channelInitComplete()
        reply(wrapResult(null))
      }
      // args[0] is cast unchecked, so a message without a MessageData first element throws and is
      // answered as an error; fold maps success to [value] and failure to the error list.
      handle("sendMessage") { impl, args, reply ->
        impl.sendMessage(args[0] as MessageData) { result -> reply(result.fold(::wrapResult, ::wrapError)) }
      }
      handle("initTpnsPush") { impl, _, reply ->
        impl.initTpnsPush()
        reply(wrapResult(null))
      }
      handle("getTpnsToken") { impl, _, reply -> reply(wrapResult(impl.getTpnsToken())) }
      // The reply is sent only when the implementation invokes its callback.
      handle("getCameraFocalLengthInfo") { impl, _, reply ->
        impl.getCameraFocalLengthInfo { result -> reply(result.fold(::wrapResult, ::wrapError)) }
      }
      handle("getAllowEnvSwitch") { impl, _, reply -> reply(wrapResult(impl.getAllowEnvSwitch())) }
    }
  }
}

/** Calls from Android into the Dart app. */
class NativeToFlutterApi(private val binaryMessenger: BinaryMessenger) {
  fun onPushClicked(customContentArg: String, callback: (Result<Unit>) -> Unit) {
    val channelName = "dev.flutter.pigeon.unnamed.NativeToFlutterApi.onPushClicked"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, FlutterToNativeApi.codec)
    // One element means success and more means [code, message, details]; anything else, including
    // null when no Dart handler answers, is reported as a channel error.
    channel.send(listOf(customContentArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
      }
    }
  }
}
