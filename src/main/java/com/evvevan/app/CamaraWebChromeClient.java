package com.evvevan.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

// Captura directa desde la webview de la app.
public class CamaraWebChromeClient extends BridgeWebChromeClient {

    public CamaraWebChromeClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams params) {

        // Both checks must pass. A capture request that also accepts a non-image type, or whose
        // list has no image entry at all, reaches the parent untouched.
        if (!params.isCaptureEnabled() || !pideSoloImagenes(params.getAcceptTypes())) {
            return super.onShowFileChooser(webView, filePathCallback, params);
        }

        // Captura de solo imagenes: se pasa como "image/*" con la captura activada.
        FileChooserParams imagen = new FileChooserParams() {
            @Override
            public int getMode() {
                return params.getMode();
            }

            @Override
            public String[] getAcceptTypes() {
                // Specific types such as image/png or image/jpeg collapse into this single
                // wildcard.
                return new String[] { "image/*" };
            }

            @Override
            public CharSequence getTitle() {
                return params.getTitle();
            }

            @Override
            public String getFilenameHint() {
                return params.getFilenameHint();
            }

            @Override
            public Intent createIntent() {
                return params.createIntent();
            }

            @Override
            public boolean isCaptureEnabled() {
                return true;
            }
        };

        return super.onShowFileChooser(webView, filePathCallback, imagen);
    }

    private static boolean pideSoloImagenes(String[] types) {
        boolean imagen = false;
        for (String type : types) {
            if (type == null || type.trim().isEmpty()) {
                continue;
            }
            String limpio = type.trim().toLowerCase();
            if (!limpio.startsWith("image/")) {
                return false;
            }
            imagen = true;
        }
        return imagen;
    }
}
