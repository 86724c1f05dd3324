/*
 * Saves files the webview wants to download into one cache folder, then asks another app to open
 * or share them. For http(s) URLs, bajar fetches the file on a background thread, sending the
 * webview's user agent and cookies. For blob: URLs, the page script already injected as SHIM_JS
 * looks up the remembered blob and its name, then returns the bytes as base64 through guardar.
 * Both paths use nombreSeguro for the name, destino for the file and abrir for the intent. The
 * interface must be registered under NOMBRE_JS, and the shim must be loaded before the page
 * creates the blob, or the blob download ends in the error toast.
 */
package com.evvevan.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// La webview entrega descargas por URL normal o por blob:. Bajamos por HTTP con las
// cookies de la webview, o dejamos que la pagina nos pase el contenido exacto del blob
// en base64.
public class Descargas implements DownloadListener {

    /**
     * Subfolder of the app's cache directory. Each call to destino first deletes what the folder
     * holds.
     */
    private static final String CARPETA = "descargas";

    // Nombre bajo el que se expone la interfaz y el script que la alimenta.
    public static final String NOMBRE_JS = "TorreNativo";
    /**
     * Wraps URL.createObjectURL to remember each Blob by its URL, and HTMLAnchorElement.click to
     * remember the download name of blob links. Revoking a URL drops both entries only after 30
     * seconds, so a download that starts right after the revoke can still be read. The __torreShim
     * flag stops a second injection from wrapping twice. __torreGuardarBlob returns false when the
     * blob is unknown or the interface is absent. Otherwise it reads the blob as a data URL and
     * passes only the text after the first comma, preferring the remembered click name over the
     * suggested one.
     */
    public static final String SHIM_JS =
        "(function(){if(window.__torreShim)return;window.__torreShim=true;"
            + "var m={},n={};"
            + "var c=URL.createObjectURL.bind(URL),r=URL.revokeObjectURL.bind(URL);"
            + "URL.createObjectURL=function(b){var u=c(b);try{if(b instanceof Blob)"
            + "m[u]=b;}catch(e){}return u;};"
            + "URL.revokeObjectURL=function(u){r(u);setTimeout(function(){delete m[u];"
            + "delete n[u];},30000);};"
            + "var k=HTMLAnchorElement.prototype.click;"
            + "HTMLAnchorElement.prototype.click=function(){try{if(this.download&&"
            + "/^blob:/.test(this.href))n[this.href]=this.download;}catch(e){}"
            + "return k.apply(this,arguments);};"
            + "window.__torreGuardarBlob=function(u,f){var b=m[u];"
            + "if(!b||!window.TorreNativo){return false;}var r2=new FileReader();"
            + "r2.onload=function(){var s=String(r2.result);"
            + "window.TorreNativo.guardar(n[u]||f||'',b.type||'',"
            + "s.substring(s.indexOf(',')+1));};r2.readAsDataURL(b);return true;};"
            + "})();";

    private final Activity actividad;
    private final WebView web;

    public Descargas(Activity actividad, WebView web) {
        this.actividad = actividad;
        this.web = web;
    }

    /**
     * The path is chosen by URL scheme. Any scheme other than blob:, http: or https:, such as
     * data:, only shows the error toast.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {

        // The name is cleaned here once; on the blob path guardar cleans whatever name the page
        // sends back again.
        String nombre = nombreSeguro(
            URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType);

        if (url.startsWith("blob:")) {
            // La pagina reconstruye el archivo exacto y nos lo devuelve como base64 por
            // la interfaz nativa.
            String js = "window.__torreGuardarBlob&&window.__torreGuardarBlob("
                + comillas(url) + "," + comillas(nombre) + ")";
            // evaluateJavascript runs on the webview's thread, hence the post. Its callback
            // receives the script result as JSON text, so only the literal true counts as
            // accepted. A false result, or null when the helper is missing, shows the error toast.
            web.post(() -> web.evaluateJavascript(js, valor -> {
                if (!"true".equals(valor)) {
                    avisar(R.string.descarga_error);
                }
            }));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            avisar(R.string.descarga_bajando);
            // The network work runs off the main thread, and bajar reports its own failures by
            // toast.
            new Thread(() -> bajar(url, userAgent, nombre), "torre-descarga").start();
        } else {
            avisar(R.string.descarga_error);
        }
    }

    // La invoca la pagina con el contenido del blob ya convertido a base64.
    @JavascriptInterface
    public void guardar(String nombreRecibido, String mimeType, String base64) {
        // Page script calls this on the JavaScript bridge thread, not the UI thread, which is why
        // avisar and abrir post their UI work through runOnUiThread. A write failure also ends in
        // the error toast.
        try {
            File destino = destino(nombreSeguro(nombreRecibido, mimeType));
            // decode() es estricto: base64 corrompido lanza y se avisa como error.
            try (OutputStream out = new FileOutputStream(destino)) {
                out.write(Base64.decode(base64, Base64.DEFAULT));
            }
            abrir(destino, mimeType);
        } catch (Exception error) {
            avisar(R.string.descarga_error);
        }
    }

    /**
     * Only status 200 is saved. Any other code, such as 206 or 404, is thrown and becomes the
     * error toast. Timeouts are 15 seconds to connect and 60 seconds per read.
     */
    private void bajar(String url, String userAgent, String nombre) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(url).openConnection();
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(60000);
            conexion.setRequestProperty("User-Agent", userAgent);
            // Mismas cookies que la webview.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                conexion.setRequestProperty("Cookie", cookies);
            }
            int codigo = conexion.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + codigo);
            }

            String mimeType = conexion.getContentType();
            // Drops parameters such as charset, so "text/csv; charset=utf-8" becomes text/csv
            // before abrir compares it with application/octet-stream.
            if (mimeType != null && mimeType.contains(";")) {
                mimeType = mimeType.substring(0, mimeType.indexOf(';'));
            }
            // The folder is cleared only after a 200 status, so a failed request leaves the
            // previous download in place.
            File destino = destino(nombre);
            try (InputStream in = conexion.getInputStream();
                 OutputStream out = new FileOutputStream(destino)) {
                byte[] buffer = new byte[16384];
                int leido;
                while ((leido = in.read(buffer)) > 0) {
                    out.write(buffer, 0, leido);
                }
            }
            abrir(destino, mimeType);
        } catch (Exception error) {
            avisar(R.string.descarga_error);
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }

    /**
     * Creates the folder if it is missing, then deletes its current entries before returning the
     * path, so each download replaces the last one instead of piling up in the cache.
     */
    private File destino(String nombre) {
        File carpeta = new File(actividad.getCacheDir(), CARPETA);
        //noinspection ResultOfMethodCallIgnored
        carpeta.mkdirs();
        File[] anteriores = carpeta.listFiles();
        if (anteriores != null) {
            for (File viejo : anteriores) {
                //noinspection ResultOfMethodCallIgnored
                viejo.delete();
            }
        }
        return new File(carpeta, nombre);
    }

    /**
     * The authority is the package name plus .fileprovider. It has to match a FileProvider that
     * shares this cache folder, or getUriForFile throws; callers turn that exception into the
     * error toast.
     */
    private void abrir(File archivo, String mimeType) {
        Uri contentUri = FileProvider.getUriForFile(
            actividad, actividad.getPackageName() + ".fileprovider", archivo);
        // A missing or generic type is replaced by a guess from the file extension. Example:
        // informe.pdf sent as application/octet-stream opens as application/pdf.
        String tipo = (mimeType == null || mimeType.isEmpty()
            || mimeType.equals("application/octet-stream"))
            ? tipoPorNombre(archivo.getName())
            : mimeType;

        // Intents start on the UI thread because abrir is reached from the download thread or the
        // JavaScript bridge thread.
        actividad.runOnUiThread(() -> {
            Intent abrir = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri, tipo)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                actividad.startActivity(abrir);
            } catch (ActivityNotFoundException sinApp) {
                // Celular sin app para el tipo: ofrecer compartir el archivo.
                Intent compartir = new Intent(Intent.ACTION_SEND)
                    .setType(tipo)
                    .putExtra(Intent.EXTRA_STREAM, contentUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Putting the content URI in ClipData lets the read grant reach the app picked in
                // the chooser.
                compartir.setClipData(ClipData.newRawUri("", contentUri));
                try {
                    actividad.startActivity(Intent.createChooser(
                        compartir, actividad.getString(R.string.descarga_compartir)));
                } catch (ActivityNotFoundException nada) {
                    avisar(R.string.descarga_error);
                }
            }
        });
    }

    private void avisar(int mensaje) {
        actividad.runOnUiThread(
            () -> Toast.makeText(actividad, mensaje, Toast.LENGTH_SHORT).show());
    }

    /**
     * Unknown extensions, and names without one, fall back to application/octet-stream.
     */
    private static String tipoPorNombre(String nombre) {
        String n = nombre.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".xls")) return "application/vnd.ms-excel";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".md")) return "text/markdown";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * Replaces slashes, backslashes, reserved characters and control characters with underscores,
     * then trims the result. Example: "a/b:c.pdf" becomes "a_b_c.pdf". An empty name, or one
     * starting with a dot, gets a torre prefix, so ".env" becomes "torre.env". Names over 120
     * characters keep their last 120, which preserves the extension. A name with no dot gets an
     * extension from the MIME type when MimeTypeMap knows one.
     */
    private static String nombreSeguro(String nombre, String mimeType) {
        String limpio = (nombre == null) ? "" : nombre
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (limpio.isEmpty() || limpio.startsWith(".")) {
            limpio = "torre" + limpio;
        }
        if (limpio.length() > 120) {
            limpio = limpio.substring(limpio.length() - 120);
        }
        if (!limpio.contains(".") && mimeType != null && !mimeType.isEmpty()) {
            String ext = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType.split(";")[0].trim());
            if (ext != null) {
                limpio += "." + ext;
            }
        }
        return limpio;
    }

    /**
     * Quotes text as a single-quoted script literal for onDownloadStart. Backslashes are escaped
     * first so the escapes added before quotes are not doubled, and newlines become spaces.
     * Example: it's becomes 'it\'s'.
     */
    private static String comillas(String texto) {
        return "'" + texto.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'";
    }
}
