/*
 * Stand-in for the game's server: reading multipart/form-data bodies (signup and changeAvatar
 * send the "json" field and a file part "avatar" this way).
 */
package com.stub.server;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private Multipart() {
    }

    static void parse(byte[] body, String contentType, Map<String, String> fields, Map<String, Store.Upload> uploads) {
        Matcher b = BOUNDARY.matcher(contentType);
        if (!b.find()) throw new IllegalArgumentException("multipart without boundary");
        byte[] delimiter = ("--" + b.group(1)).getBytes(Media.UTF8);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return;
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) return;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(Media.UTF8), start);
            if (headerEnd < 0 || headerEnd > next) return;
            String headers = new String(body, start, headerEnd - start, Media.UTF8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher file = FILE.matcher(headers);
                if (file.find()) uploads.put(name.group(1), new Store.Upload(file.group(1), content));
                else fields.put(name.group(1), new String(content, Media.UTF8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
