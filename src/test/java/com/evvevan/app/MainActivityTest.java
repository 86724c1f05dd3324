/*
 * Boots MainActivity under Robolectric and checks how it wires the Capacitor WebView: one
 * Descargas object serving as both JavaScript interface and download listener, a camera-aware
 * chrome client, the shim evaluated when a page starts, and back-button handling. arrancar is
 * shared with DescargasTest, so every test in both classes gets a newly set-up activity with the
 * FileProvider path cache emptied first.
 */
package com.evvevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Arranca MainActivity como Android, con la webview del sistema que pide Capacitor. */
    static MainActivity arrancar() throws ReflectiveOperationException {
        // Un proceso nuevo: FileProvider guarda en un campo estatico las carpetas de la prueba
        // anterior, y cada prueba tiene las suyas.
        Field carpetas = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it; it is static, so it is read with a null
        // receiver.
        carpetas.setAccessible(true);
        ((Map<?, ?>) carpetas.get(null)).clear();
        // Registered before buildActivity, because setup creates the Capacitor bridge and its
        // WebView.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.android.webview";
        webview.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void arranca() throws Exception {
        MainActivity actividad = arrancar();
        WebView web = actividad.getBridge().getWebView();
        ShadowWebView sombra = shadowOf(web);

        Object interfaz = sombra.getJavascriptInterface(Descargas.NOMBRE_JS);
        assertTrue(interfaz instanceof Descargas);
        // assertSame shows a single Descargas instance handles both page calls and native
        // downloads.
        assertSame(interfaz, sombra.getDownloadListener());
        assertTrue(sombra.getWebChromeClient() instanceof CamaraWebChromeClient);

        // Calling onPageStarted directly must make the client evaluate exactly Descargas.SHIM_JS,
        // so the page hook exists once a page starts.
        sombra.getWebViewClient().onPageStarted(web, sombra.getLastLoadedUrl(), null);
        assertEquals(Descargas.SHIM_JS, sombra.getLastEvaluatedJavascript());
        assertEquals("No se pudo descargar el archivo", actividad.getString(R.string.descarga_error));
    }

    @Test
    public void camaraSoloParaCapturaDeImagenes() throws Exception {
        MainActivity actividad = arrancar();
        WebView web = actividad.getBridge().getWebView();
        WebChromeClient cliente = shadowOf(web).getWebChromeClient();
        ShadowActivity sombra = shadowOf(actividad);
        // La app de camara del celular.
        ComponentName camara = new ComponentName("com.camara", "com.camara.Captura");
        ShadowPackageManager paquetes = shadowOf(actividad.getPackageManager());
        paquetes.addActivityIfNotPresent(camara);
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        paquetes.addIntentFilterForActivity(camara, filtro);

        // With capture enabled and every accept type an image, compared after trimming and
        // ignoring case, the chooser launches the camera with a FileProvider output URI; the
        // registered camera activity makes that intent resolvable.
        assertTrue(cliente.onShowFileChooser(web, v -> { }, entrada(true, "image/jpeg", " IMAGE/PNG ")));
        Intent captura = sombra.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        Uri salida = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", salida.getScheme());
        assertEquals("com.evvevan.app.fileprovider", salida.getAuthority());

        // Without capture, with a non-image type mixed in, with only blank types, or with no types
        // at all, the client must launch the params' own ACTION_GET_CONTENT intent.
        for (FileChooserParams otra : new FileChooserParams[] {
            entrada(false, "image/png"), entrada(true, "image/png", "text/plain"),
            entrada(true, " ", ""), entrada(true)}) {
            cliente.onShowFileChooser(web, v -> { }, otra);
            assertEquals(Intent.ACTION_GET_CONTENT, sombra.getNextStartedActivity().getAction());
        }
    }

    private static FileChooserParams entrada(boolean captura, String... tipos) {
        return new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return tipos; }
            @Override public boolean isCaptureEnabled() { return captura; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // This is the intent the test expects to be started whenever the camera path is not
            // taken.
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    @Test
    public void atrasRecorreElHistorialYLuegoVaAlFondo() throws Exception {
        MainActivity actividad = arrancar();
        WebView web = actividad.getBridge().getWebView();
        // Two history entries allow exactly one step back.
        shadowOf(web).pushEntryToHistory("https://localhost/");
        shadowOf(web).pushEntryToHistory("https://localhost/otra.html");

        // The first press goes back in the WebView; the second, with no history left, moves the
        // task to the background instead of finishing the activity.
        actividad.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(actividad).isTaskMovedToBack());

        actividad.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(actividad).isTaskMovedToBack());
        assertFalse(actividad.isFinishing());
    }
}
