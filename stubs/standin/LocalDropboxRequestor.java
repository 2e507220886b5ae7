/*
 * Stand-in for the Dropbox service, which can't be reached here: the transport of the real Dropbox
 * SDK, serving the folder it is given as the account's files. It answers list_folder (in pages of
 * PAGE_SIZE entries), list_folder/continue, download and upload (overwriting); paths are matched
 * without regard to case, as Dropbox does.
 */
package standin;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalDropboxRequestor extends HttpRequestor {
    /**
     * Pages hold two entries, far fewer than the service puts in one.
     */
    private static final int PAGE_SIZE = 2;
    private static final JsonFactory JSON = new JsonFactory();
    private final File mRoot;

    public LocalDropboxRequestor(File root) {
        mRoot = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("Not served: GET " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("Not served: PUT " + url);
    }

    @Override
    public Uploader startPost(final String url, Iterable<Header> headers) {
        String apiArg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) apiArg = header.getValue();
        }
        final String contentArg = apiArg;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            public OutputStream getBody() { return body; }
            public void close() { }
            public void abort() { }
            public Response finish() throws IOException {
                byte[] bytes = body.toByteArray();
                return answer(new URL(url).getPath(), contentArg == null ? new String(bytes, StandardCharsets.UTF_8) : contentArg, bytes);
            }
        };
    }

    private Response answer(String endpoint, String argument, byte[] body) throws IOException {
        Map<String, String> args = parse(argument);
        switch (endpoint) {
            case "/2/files/list_folder":
                // Only the folder's direct children are listed; recursive, limit and the other
                // list_folder arguments are ignored.
                return list(args.get("path"), 0);
            case "/2/files/list_folder/continue":
                String[] cursor = args.get("cursor").split(":", 2);
                return list(cursor[1], Integer.parseInt(cursor[0]));
            case "/2/files/download":
                File file = resolve(args.get("path"));
                // A folder also gives path/not_found, where the service answers path/not_file.
                if (!file.isFile()) return notFound();
                return new Response(200, new FileInputStream(file),
                        Collections.singletonMap("Dropbox-API-Result", Collections.singletonList(metadata(file))));
            case "/2/files/upload":
                File target = resolve(args.get("path"));
                target.getParentFile().mkdirs();
                // Any existing file is overwritten, ignoring the mode and client_modified
                // arguments; the service's default add mode reports a conflict instead.
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(body);
                }
                return json(metadata(target));
            default:
                throw new IOException("Not served: " + endpoint);
        }
    }

    /** The entries of a folder from the given offset, a page at a time. */
    private Response list(String path, int offset) throws IOException {
        File folder = resolve(path);
        File[] files = folder.listFiles();
        // A file path gives path/not_found too, where the service answers path/not_folder.
        if (!folder.isDirectory() || files == null) return notFound();
        Arrays.sort(files);
        int end = Math.min(files.length, offset + PAGE_SIZE);
        StringBuilder entries = new StringBuilder();
        for (int i = offset; i < end; i++) {
            entries.append(i > offset ? "," : "").append(metadata(files[i]));
        }
        // The cursor is readable text, offset then path such as 2:/docs, where the service hands
        // out an opaque token.
        return json(String.format("{\"entries\":[%s],\"cursor\":%s,\"has_more\":%s}", entries,
                quote(end + ":" + path), end < files.length));
    }

    /** The file at a Dropbox path, each existing part matched without regard to case. */
    private File resolve(String path) {
        File file = mRoot;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File match = new File(file, part);
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equalsIgnoreCase(part)) match = new File(file, names[i]);
            }
            file = match;
        }
        return file;
    }

    private String metadata(File file) throws IOException {
        String display = file.getAbsolutePath().substring(mRoot.getAbsolutePath().length());
        StringWriter out = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(out)) {
            json.writeStartObject();
            json.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
            json.writeStringField("name", file.getName());
            // The id is a hash of the lowercased path, so it changes when an entry is moved,
            // unlike the service's ids.
            json.writeStringField("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()));
            json.writeStringField("path_lower", display.toLowerCase(Locale.ROOT));
            json.writeStringField("path_display", display);
            if (file.isFile()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String modified = format.format(new Date(file.lastModified()));
                json.writeStringField("client_modified", modified);
                json.writeStringField("server_modified", modified);
                json.writeStringField("rev", String.format("%016x", file.lastModified()));
                json.writeNumberField("size", file.length());
            }
            json.writeEndObject();
        }
        return out.toString();
    }

    private static String quote(String text) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator json = JSON.createGenerator(out)) {
            json.writeString(text);
        }
        return out.toString();
    }

    /** The string, number and boolean fields of a JSON object; nested values are skipped. */
    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (JsonParser parser = JSON.createParser(text)) {
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                if (parser.nextToken().isStructStart()) parser.skipChildren();
                else fields.put(name, parser.getText());
            }
        }
        return fields;
    }

    private static Response json(String body) {
        return new Response(200, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                Collections.<String, List<String>>emptyMap());
    }

    private static Response notFound() {
        String body = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";
        return new Response(409, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                Collections.<String, List<String>>emptyMap());
    }
}
