// STAND-IN for the Flutter embedding (FlutterActivity, FlutterEngine, MethodChannel), which needs a
// native engine and is not served by Maven Central. Only the members the project calls. The
// messenger routes a call from the Dart side to the handler registered under the channel's name;
// what Kotlin sends with invokeMethod goes to the Dart side (the tests and the start read it).
package io.flutter.plugin.common

class BinaryMessenger {
    private val manejadores = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: receives channel, method and arguments of each invokeMethod. */
    var dart: (String, String, Any?) -> Unit = { _, _, _ -> }

    internal fun registrar(canal: String, manejador: MethodChannel.MethodCallHandler?) {
        if (manejador == null) manejadores.remove(canal) else manejadores[canal] = manejador
    }

    /** A call from the Dart side; an unknown channel answers notImplemented. */
    fun enviar(canal: String, metodo: String, argumentos: Any? = null): Respuesta {
        val respuesta = Respuesta()
        val manejador = manejadores[canal]
        // As Flutter does, a handler that throws answers the error "error".
        try {
            if (manejador == null) respuesta.notImplemented()
            else manejador.onMethodCall(MethodCall(metodo, argumentos), respuesta)
        } catch (e: RuntimeException) {
            respuesta.error("error", e.message, null)
        }
        return respuesta
    }
}

/** The reply the Dart side reads: the success value, the error, or not implemented. */
class Respuesta : MethodChannel.Result {
    var valor: Any? = null
    var codigo: String? = null
    var mensaje: String? = null
    var implementado = true

    override fun success(result: Any?) { valor = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        codigo = errorCode
        mensaje = errorMessage
    }
    override fun notImplemented() { implementado = false }

    override fun toString() = when {
        !implementado -> "no implementado"
        codigo != null -> "error $codigo: $mensaje"
        else -> "$valor"
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here; Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.registrar(name, handler)

    /**
     * Calls the Dart-side lambda at once with the raw arguments; Flutter encodes the call and
     * delivers it asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, method, arguments)
}
