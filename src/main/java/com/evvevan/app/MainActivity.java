package com.evvevan.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView web = getBridge().getWebView();

        // Descargas nativas: interfaz + script que la alimenta (ver Descargas).
        Descargas descargas = new Descargas(this, web);
        // The script checks for window.TorreNativo, so this name must stay equal to the one it
        // uses.
        web.addJavascriptInterface(descargas, Descargas.NOMBRE_JS);
        // Recibe las descargas que inicia la webview (URL directa o blob:).
        web.setDownloadListener(descargas);

        // Script en onPageStarted del WebViewClient de Capacitor (se re-inyecta en cada
        // pagina).
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // Runs when each page starts, so the wrappers are in place before page scripts
                // create blob URLs. The script's own flag makes repeated runs harmless.
                webView.evaluateJavascript(Descargas.SHIM_JS, null);
            }
        });

        // Extends Capacitor's client, so bridge file handling stays in place.
        web.setWebChromeClient(new CamaraWebChromeClient(getBridge()));

        // Atrás de Android: navegar atrás dentro de la webview en vez de cerrar la app.
        // Si ya no hay historial, mandar la app al fondo.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    // The activity is kept rather than finished.
                    moveTaskToBack(true);
                }
            }
        });
    }
}
