/*
 * Drives the app's download handling through the WebView's download listener and the page's
 * JavaScript interface, checking that each fetched or page-supplied file ends up alone in the
 * cache "descargas" folder and is handed out as a FileProvider content URI. Setup starts a fresh
 * MainActivity through MainActivityTest.arrancar before every test. Each test then triggers a
 * download and runs the main looper, because the work finishes on another thread and posts its
 * toast or activity launch back there. Results are read from the latest toast and from the next
 * activity recorded by the activity's shadow.
 */
package com.evvevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DescargasTest {

    /**
     * Must equal the toast shown on any failed download; MainActivityTest checks that
     * R.string.descarga_error holds the same text.
     */
    private static final String ERROR = "No se pudo descargar el archivo";

    private MainActivity actividad;
    private ShadowActivity sombra;
    private ShadowWebView web;
    private DownloadListener descargas;
    /**
     * leer requires this folder to hold exactly one file, so each download has to leave only its
     * own file here.
     */
    private File carpeta;

    @Before
    public void arrancar() throws Exception {
        actividad = MainActivityTest.arrancar();
        sombra = shadowOf(actividad);
        web = shadowOf(actividad.getBridge().getWebView());
        descargas = web.getDownloadListener();
        carpeta = new File(actividad.getCacheDir(), "descargas");
        // El mapa de tipos del celular.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    /** Corre el hilo principal hasta que aparezca lo esperado (el trabajo va en otro hilo). */
    private static <T> T esperar(Supplier<T> valor) throws InterruptedException {
        // Polls up to 500 times with a 10 ms pause, giving the worker about five seconds plus
        // looper time to produce a non-null value before the test fails with "no llego".
        for (int i = 0; i < 500; i++) {
            // Draining the main looper each round lets callbacks posted from the worker thread
            // run, so toasts and started activities become visible.
            shadowOf(Looper.getMainLooper()).idle();
            T v = valor.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no llego");
    }

    private static String ultimoAviso() {
        // Returns null when no toast has been shown, which keeps esperar waiting and lets tests
        // assert that nothing was reported.
        return ShadowToast.getTextOfLatestToast() == null ? null
            : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Checks the URI comes from the app's FileProvider authority, that the folder contains only
     * the given name, and that the file's UTF-8 text equals the expected body.
     */
    private void leer(Uri uri, String nombre, String contenido) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals("com.evvevan.app.fileprovider", uri.getAuthority());
        assertArrayEquals(new String[] {nombre}, carpeta.list());
        assertEquals(contenido,
            new String(Files.readAllBytes(new File(carpeta, nombre).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void bajaPorHttpConCookiesYLaAbre() throws Exception {
        Map<String, String> recibido = new ConcurrentHashMap<>();
        // Port 0 lets the OS choose a free port; the base URL reads the real port back after
        // start.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", pedido -> {
            String ruta = pedido.getRequestURI().getPath();
            // String.valueOf turns a missing header into the text "null", since ConcurrentHashMap
            // rejects null values.
            recibido.put("cookie", String.valueOf(pedido.getRequestHeaders().getFirst("Cookie")));
            recibido.put("agente", String.valueOf(pedido.getRequestHeaders().getFirst("User-Agent")));
            byte[] cuerpo = ("hola " + ruta).getBytes(StandardCharsets.UTF_8);
            // Only /informe gets a real type, with a parameter attached; other paths get
            // octet-stream so the test can see the type come from the file name instead.
            pedido.getResponseHeaders().set("Content-Type", ruta.startsWith("/informe")
                ? "application/pdf; charset=binary" : "application/octet-stream");
            // /falta answers 404, so that download must end in the error toast and start no
            // activity.
            pedido.sendResponseHeaders(ruta.equals("/falta") ? 404 : 200, cuerpo.length);
            pedido.getResponseBody().write(cuerpo);
            pedido.close();
        });
        servidor.start();
        try {
            String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
            CookieManager.getInstance().setCookie(base, "sesion=42");
            // A leftover file in the folder shows a new download clears it, because leer then
            // expects only the new file.
            assertTrue(new File(carpeta, "vieja.txt").getParentFile().mkdirs());
            assertTrue(new File(carpeta, "vieja.txt").createNewFile());

            // The Content-Disposition name a:b*c.pdf must be saved as a_b_c.pdf, with ':' and '*'
            // turned into '_', and the given user agent and this origin's cookie must reach the
            // server.
            descargas.onDownloadStart(base + "/informe", "Agente/1",
                "attachment; filename=\"a:b*c.pdf\"", "application/pdf", 10);
            Intent abrir = esperar(sombra::getNextStartedActivity);
            assertEquals("Descargando archivo…", ultimoAviso());
            assertEquals(Intent.ACTION_VIEW, abrir.getAction());
            assertEquals("application/pdf", abrir.getType());
            assertTrue((abrir.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            leer(abrir.getData(), "a_b_c.pdf", "hola /informe");
            assertTrue(recibido.get("cookie").contains("sesion=42"));
            assertEquals("Agente/1", recibido.get("agente"));

            // Sin tipo util del servidor, el tipo sale del nombre.
            descargas.onDownloadStart(base + "/datos.csv", "Agente/1", null, null, 0);
            abrir = esperar(sombra::getNextStartedActivity);
            assertEquals("text/csv", abrir.getType());
            leer(abrir.getData(), "datos.csv", "hola /datos.csv");

            descargas.onDownloadStart(base + "/falta", "Agente/1", null, null, 0);
            // esperar needs a non-null value, so a matching toast maps to true and anything else
            // to null.
            esperar(() -> ERROR.equals(ultimoAviso()) ? true : null);
            assertNull(sombra.getNextStartedActivity());
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    public void sinAppParaVerLaCompartePorElSelector() throws Exception {
        // With activity checking on, launching an intent that nothing resolves fails, so the first
        // save with no viewer or chooser registered shows the error toast.
        shadowOf(actividad.getApplication()).checkActivities(true);
        Descargas pagina = (Descargas) web.getJavascriptInterface(Descargas.NOMBRE_JS);
        String base64 = Base64.encodeToString("datos".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        // An empty MIME type leaves the type to come from the .xlsx extension, as the later share
        // intent shows.
        pagina.guardar("tabla.xlsx", "", base64);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, ultimoAviso());

        // Registering a chooser activity makes the sharing fallback resolvable: an ACTION_CHOOSER
        // wraps an ACTION_SEND that carries the URI as EXTRA_STREAM and in its ClipData.
        ComponentName selector = new ComponentName("android", "android.Selector");
        shadowOf(actividad.getPackageManager()).addActivityIfNotPresent(selector);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_CHOOSER);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(actividad.getPackageManager()).addIntentFilterForActivity(selector, filtro);
        pagina.guardar("tabla.xlsx", "", base64);
        shadowOf(Looper.getMainLooper()).idle();

        Intent elegir = sombra.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        assertEquals("Compartir archivo", elegir.getStringExtra(Intent.EXTRA_TITLE));
        Intent compartir = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            compartir.getType());
        Uri uri = compartir.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(uri, compartir.getClipData().getItemAt(0).getUri());
        leer(uri, "tabla.xlsx", "datos");
    }

    @Test
    public void blobLoEntregaLaPaginaEnBase64() throws Exception {
        // A blob: URL is not fetched here; the listener asks the page to deliver the data by
        // evaluating the hook, escaping the quote in o'hara.pdf inside the single-quoted
        // JavaScript string.
        descargas.onDownloadStart("blob:https://localhost/x1", "Agente/1",
            "attachment; filename=\"o'hara.pdf\"", "application/pdf", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__torreGuardarBlob&&window.__torreGuardarBlob("
            + "'blob:https://localhost/x1','o\\'hara.pdf')", web.getLastEvaluatedJavascript());
        // A "true" result means the page accepted the job, so no toast appears; "null" means the
        // hook gave nothing back, which reports the error.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ultimoAviso());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, ultimoAviso());

        Descargas pagina = (Descargas) web.getJavascriptInterface(Descargas.NOMBRE_JS);
        String base64 = Base64.encodeToString("%PDF".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String largo = "x".repeat(200) + ".pdf";
        // Name cases: a bare name gains .pdf from the type; '/', '\' and '?' become '_'; a name
        // that is only an extension, or is empty, becomes torre.pdf; a 204-character name keeps
        // its last 120 characters, so the extension survives.
        String[][] nombres = {
            {"informe", "informe.pdf"}, {"a/b\\c?.pdf", "a_b_c_.pdf"}, {".pdf", "torre.pdf"},
            {"", "torre.pdf"}, {largo, largo.substring(largo.length() - 120)}};
        for (String[] nombre : nombres) {
            pagina.guardar(nombre[0], "application/pdf", base64);
            shadowOf(Looper.getMainLooper()).idle();
            Intent abrir = sombra.getNextStartedActivity();
            assertEquals("application/pdf", abrir.getType());
            leer(abrir.getData(), nombre[1], "%PDF");
        }

        // Reset so the error check cannot match a toast left from earlier in this test.
        ShadowToast.reset();
        // A five-character slice is not valid Base64, so saving must fail with the error and
        // launch nothing.
        pagina.guardar("roto.pdf", "application/pdf", base64.substring(0, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, ultimoAviso());
        assertNull(sombra.getNextStartedActivity());
    }

    @Test
    public void otroEsquemaEsError() {
        // A data: URL is a scheme the listener does not download, so it reports the error and
        // never creates the folder.
        descargas.onDownloadStart("data:text/plain,hola", "Agente/1", null, "text/plain", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, ultimoAviso());
        assertFalse(carpeta.exists());
    }
}
