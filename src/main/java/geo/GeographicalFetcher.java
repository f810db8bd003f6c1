/*
 * Loads the bundled geographical JSON resource fully into memory and parses it as one JSON array;
 * each call opens and reads the resource again, with nothing cached between calls.
 */
package geo;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;

/**
 * Reads the sub-countries, with their districts and municipalities, that ship as the raw resource
 * geographicals.json.
 */
public class GeographicalFetcher {

    public JSONArray fetch() {
        try {
            InputStream in = ELSATROApplication.context.getResources().openRawResource(R.raw.geographicals);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // InputStream.read returns -1 only at end of stream, so the loop copies the
                // resource in chunks of up to 8192 bytes until it is exhausted.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new JSONArray(out.toString("UTF-8"));
            } finally {
                // Closing in finally releases the resource stream even when the JSON parse throws.
                in.close();
            }
        } catch (Exception ex) {
            // Read, decode and parse failures all leave as one unchecked exception with the
            // original as its cause.
            throw new RuntimeException("error reading geographicals", ex);
        }
    }
}
