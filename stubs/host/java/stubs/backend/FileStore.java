// Stand-in for the WMail file service ("fileapi"): single and chunked uploads, avatars, deletes and
// downloads, with the files kept in memory. Part of BackendServer.
package stubs.backend;

import static stubs.backend.BackendServer.BAD_PARAM;
import static stubs.backend.BackendServer.NOT_FOUND;
import static stubs.backend.BackendServer.num;
import static stubs.backend.BackendServer.str;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

final class FileStore {
    /** Returned by handle when the response was already written (downloads). */
    static final Object RAW = new Object();

    private final BackendServer backend;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    FileStore(BackendServer backend) {
        this.backend = backend;
    }

    StoredFile get(String fileId) {
        return fileId == null ? null : files.get(fileId);
    }

    /** Bytes of the files that this mailbox uploaded. */
    long usedBytes(BackendServer.Mailbox owner) {
        return files.values().stream().filter(f -> f.owner() == owner).mapToLong(f -> f.data().length).sum();
    }

    Object handle(HttpExchange ex, String path, BackendServer.Mailbox owner) throws Exception {
        Map<String, String> query = BackendServer.query(ex.getRequestURI().getRawQuery());
        switch (ex.getRequestMethod() + " " + path) {
            case "POST api/file": {
                Map<String, Part> parts = multipart(ex);
                int type = parts.containsKey("UploadResourceType") ? Integer.parseInt(parts.get("UploadResourceType").text()) : 1;
                return uploaded(store(UUID.randomUUID().toString(), filePart(parts), type, owner));
            }
            case "POST api/file/avatar": {
                StoredFile file = store(UUID.randomUUID().toString(), filePart(multipart(ex)), 1, owner);
                return backend.fileUrl() + "api/file/download/file?fileId=" + file.id;
            }
            case "POST api/file/requestuploadfile": {
                JsonObject b = BackendServer.body(ex);
                Upload upload = new Upload();
                upload.fileName = str(b, "fileName");
                upload.chunks = (int) num(b, "chunks");
                upload.length = num(b, "fileLength");
                if (upload.fileName == null || upload.fileName.isEmpty() || upload.chunks < 1 || upload.length < 0) {
                    throw new BackendServer.ApiError(BAD_PARAM, "Invalid upload request");
                }
                String id = UUID.randomUUID().toString();
                uploads.put(id, upload);
                return id;
            }
            case "POST api/file/chunkuploadfile": {
                Map<String, Part> parts = multipart(ex);
                Upload upload = upload(parts.containsKey("FileId") ? parts.get("FileId").text() : null);
                int chunk = parts.containsKey("ChunkId") ? Integer.parseInt(parts.get("ChunkId").text()) : -1;
                byte[] data = filePart(parts).data;
                if (chunk < 0 || chunk >= upload.chunks) throw new BackendServer.ApiError(BAD_PARAM, "Invalid chunk index");
                if (!parts.containsKey("Md5") || !md5(data).equalsIgnoreCase(parts.get("Md5").text())) {
                    throw new BackendServer.ApiError(BAD_PARAM, "Chunk MD5 mismatch");
                }
                upload.parts.put(chunk, data);
                return null;
            }
            case "POST api/file/filemerge": {
                JsonObject b = BackendServer.body(ex);
                String id = str(b, "fileId");
                Upload upload = upload(id);
                if (files.containsKey(id)) return uploaded(files.get(id));
                if (upload.parts.size() != upload.chunks) throw new BackendServer.ApiError(BAD_PARAM, "Chunks are missing");
                byte[] all = new byte[0];
                for (byte[] part : upload.parts.values()) {
                    int offset = all.length;
                    all = Arrays.copyOf(all, offset + part.length);
                    System.arraycopy(part, 0, all, offset, part.length);
                }
                if (all.length != upload.length || !md5(all).equalsIgnoreCase(String.valueOf(str(b, "mD5")))) {
                    throw new BackendServer.ApiError(BAD_PARAM, "Merged file does not match its length or MD5");
                }
                String name = str(b, "fileName") != null ? str(b, "fileName") : upload.fileName;
                int type = b.has("uploadResourceType") ? (int) num(b, "uploadResourceType") : 1;
                return uploaded(store(id, new Part(name, guessType(name), all), type, owner));
            }
            case "DELETE api/file/file": {
                String id = query.get("fileId");
                boolean removed = id != null && (files.remove(id) != null | uploads.remove(id) != null);
                return removed;
            }
            case "GET api/file/download/file": {
                StoredFile file = get(query.get("fileId"));
                if (file == null) throw new BackendServer.HttpError(404);
                ex.getResponseHeaders().set("Content-Type", file.contentType);
                ex.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename*=UTF-8''" + URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20"));
                ex.sendResponseHeaders(200, file.data.length == 0 ? -1 : file.data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(file.data);
                }
                return RAW;
            }
            default:
                break;
        }
        String resume = "GET api/file/resumefile/";
        if ((ex.getRequestMethod() + " " + path).startsWith(resume)) {
            return upload(BackendServer.decode(path.substring(resume.length() - 4))).parts.keySet();
        }
        throw new BackendServer.HttpError(404);
    }

    private Upload upload(String id) {
        Upload upload = id == null ? null : uploads.get(id);
        if (upload == null) throw new BackendServer.ApiError(NOT_FOUND, "Upload not found");
        return upload;
    }

    private StoredFile store(String id, Part part, int type, BackendServer.Mailbox owner) {
        String name = part.fileName == null || part.fileName.isBlank() ? "file" : part.fileName;
        String contentType = part.contentType == null ? guessType(name) : part.contentType;
        StoredFile file = new StoredFile(id, name, contentType, part.data, type, owner);
        files.put(id, file);
        return file;
    }

    /** The fileUrl is the file's id: the app builds download URLs as download/file?fileId=<fileUrl>. */
    private static JsonObject uploaded(StoredFile file) {
        JsonObject o = new JsonObject();
        o.addProperty("name", file.name);
        o.addProperty("fileUrl", file.id);
        o.addProperty("fileType", file.type);
        return o;
    }

    private static Part filePart(Map<String, Part> parts) {
        Part part = parts.get("File");
        if (part == null) throw new BackendServer.ApiError(BAD_PARAM, "File part is missing");
        return part;
    }

    private static String guessType(String name) {
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Parses a multipart/form-data body into its parts by field name. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new BackendServer.ApiError(BAD_PARAM, "multipart/form-data expected");
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos < 0) return parts;
        pos += boundary.length() + 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || end < 0) break;
            String name = null, fileName = null, contentType = null;
            for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) parts.put(name, new Part(fileName, contentType, Arrays.copyOfRange(body, headerEnd + 4, end)));
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                // OkHttp escapes only these three characters in form-data names.
                return p.substring(key.length() + 1).replace("\"", "")
                        .replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    record Part(String fileName, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    record StoredFile(String id, String name, String contentType, byte[] data, int type, BackendServer.Mailbox owner) {
    }

    private static final class Upload {
        String fileName;
        int chunks;
        long length;
        final Map<Integer, byte[]> parts = new ConcurrentSkipListMap<>();
    }
}
