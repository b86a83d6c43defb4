/*
 * Stand-in media host for the school server (course covers, page images, media files, course
 * packages): every file is generated when asked for, nothing binary is kept in the repository.
 */
package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;

class Media {

    static SchoolServer.Response file(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "png":
            case "jpg":
            case "jpeg":
                return new SchoolServer.Response("image/" + (ext.equals("png") ? "png" : "jpeg"), image(path, ext));
            case "mp3":
            case "amr":
            case "mp4":
                return new SchoolServer.Response(ext.equals("mp4") ? "video/mp4" : "audio/" + ext,
                        ("stand-in media " + path).getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    /** A zip of the given entries: text content as UTF-8, an image entry with empty content gets a generated image. */
    static SchoolServer.Response zip(String path, JsonObject entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1262304000000L); // fixed, so a resumed (Range) download gets the same bytes
                zip.putNextEntry(entry);
                String content = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
                SchoolServer.Response media = content.isEmpty() ? file(path + "/" + e.getKey()) : null;
                zip.write(media != null ? media.body : content.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new SchoolServer.Response("application/zip", bytes.toByteArray());
    }

    /** A 64x48 image of one colour taken from the path, so each picture is stable and distinct. */
    private static byte[] image(String path, String ext) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                img.setRGB(x, y, path.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, ext.equals("png") ? "png" : "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
