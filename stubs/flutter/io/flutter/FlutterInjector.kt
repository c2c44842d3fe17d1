// Stand-in for the Flutter embedding's FlutterInjector and FlutterLoader, which no registry serves
// here: only the asset lookup that the app calls.
package io.flutter

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        /**
         * Unlike Flutter's, this injector's single instance cannot be replaced or reset.
         */
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}

class FlutterLoader {
    /** A Flutter asset's path in the app's assets: Flutter's build puts them under flutter_assets/. */
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
