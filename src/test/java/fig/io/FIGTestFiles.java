package fig.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the tests: ASDI lines of several types, airlines and facilities, and the two steps
 * that record them into a FIG file and replay a reader to its end.
 */
class FIGTestFiles {

    static final String TZ_AAL_KZDC = "00FF17123045KZDCTZ AAL123 450 350 3845N/07712W";
    static final String FZ_UAL_KZNY = "010017123046KZNYFZ UAL456 B752/Q 460 JFK 1300 350 JFK..BOS";
    static final String DZ_N_KZDC = "010117123047KZDCDZ N123AB C172/A JFK 1305 BOS 1420";
    static final String TZ_UAL_KZBW = "010217123049KZBWTZ UAL456 440 330 4040N/07350W";
    static final String MALFORMED = "this line is not an ASDI message";

    static void record(File file, String... messages) throws IOException {
        FIGFileWriter writer = new FIGFileWriter(file);
        for (String message : messages) {
            writer.write(message + "\n");
        }
        writer.close();
    }

    static List<String> replay(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        List<String> messages = new ArrayList<String>();
        String line;
        while ((line = lines.readLine()) != null) {
            messages.add(line);
        }
        lines.close();
        return messages;
    }

    static FIGFileContentFilter noDelay() {
        FIGFileContentFilter filter = new FIGFileContentFilter();
        filter.setDelayScalar(0);
        return filter;
    }
}
