import fig.io.FIGFileContentFilter;
import fig.io.FIGFileReader;
import fig.io.FIGFileWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Records the lines of standard input as messages into the FIG file named by the first
 * argument (appending when it exists), then replays that file with no delay, keeping the
 * message types named by the other arguments (all, when none), and prints each message.
 */
public class FIGFileExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FIGFileExample FILE.fig [MESSAGE_TYPE ...] < messages");
            System.exit(2);
        }

        FIGFileWriter writer = new FIGFileWriter(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            writer.write(line + "\n");
        }
        writer.close();

        FIGFileContentFilter filter = new FIGFileContentFilter();
        String[] types = new String[args.length - 1];
        System.arraycopy(args, 1, types, 0, types.length);
        filter.setMessageTypes(types);
        filter.setDelayScalar(0);

        BufferedReader replay = new BufferedReader(new FIGFileReader(args[0], filter));
        while ((line = replay.readLine()) != null) {
            System.out.println(line);
        }
        replay.close();
    }
}
