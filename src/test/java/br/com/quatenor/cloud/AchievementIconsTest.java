/*
 * Checks that AchievementIcons.find reads an achievement list JSON and picks one local icon file
 * for each usable entry, and that zipTo packs those picks. For each entry, find tries the keys
 * imagem_local, then imagem, then image. The test builds the icons in a temporary folder, passes
 * the list to find, then unzips zipTo's output in memory and reads the entry names in order.
 */
package br.com.quatenor.cloud;

import static br.com.quatenor.cloud.SaveFoldersTest.write;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AchievementIconsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findPrefersLocalThenImagemThenImage() throws Exception {
        File dir = tmp.newFolder("ach");
        write(new File(dir, "icons/local.png"), "l");
        write(new File(dir, "icons/imagem.jpg"), "i");
        write(new File(dir, "icons/image.webp"), "e");
        write(new File(dir, "icons/anim.gif"), "g");
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "icons/big.png"), "rw")) {
            // setLength makes big.png one byte over AchievementIcons.MAX_ICON without writing any
            // content, so entry e shows that an icon over the limit is dropped.
            big.setLength(AchievementIcons.MAX_ICON + 1);
        }
        // Entry a has both keys and gets imagem_local. For b, imagem_local names a missing file,
        // so b falls back to imagem. Entry d's id holds a parent step, f points to a gif and g is
        // a URL; none of d, e, f or g reaches the result.
        File json = write(new File(dir, "list.json"), "{\"conquistas\":["
                + "{\"id\":\"a\",\"imagem_local\":\"icons/local.png\",\"imagem\":\"icons/imagem.jpg\"},"
                + "{\"id\":\"b\",\"imagem_local\":\"icons/missing.png\",\"imagem\":\"icons/imagem.jpg\"},"
                + "{\"id\":\"c\",\"image\":\"icons/image.webp\"},"
                + "{\"id\":\"../d\",\"image\":\"icons/image.webp\"},"
                + "{\"id\":\"e\",\"image\":\"icons/big.png\"},"
                + "{\"id\":\"f\",\"image\":\"icons/anim.gif\"},"
                + "{\"id\":\"g\",\"image\":\"https://host/icon.png\"}]}");
        Map<String, File> found = AchievementIcons.find(Arrays.asList(json));
        // Comparing keySet as a list relies on the map keeping the list's order: a, b, c.
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(found.keySet()));
        assertEquals("local.png", found.get("a").getName());
        assertEquals("imagem.jpg", found.get("b").getName());
        assertEquals("image.webp", found.get("c").getName());

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        AchievementIcons.zipTo(found, zipped);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Each entry is named by the id plus the icon's extension; for example, a's local.png
        // becomes a.png.
        assertEquals(Arrays.asList("a.png", "b.jpg", "c.webp"), names);
    }
}
