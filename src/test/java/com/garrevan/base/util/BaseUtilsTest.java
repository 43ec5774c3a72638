package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.domain.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void speechTextRules() {
        assertEquals("livingroomlamp", ToastUtils.normalize("Living-Room Lamp!"));
        assertEquals("ab", ToastUtils.normalize("a\uff0cb\u3002"));
        assertFalse("turn on the lamp".contains(ToastUtils.normalize(null)));
        assertTrue(ToastUtils.isNumber("26"));
        assertFalse(ToastUtils.isNumber("26.5"));
        assertFalse(ToastUtils.isNumber(null));
    }

    @Test
    public void deviceEventParsing() {
        Msg msg = MsgParser.parseMsg("{\"deviceId\":\"d1\",\"officialId\":\"reset\"}");
        assertEquals("d1", msg.getDeviceId());
        assertEquals("reset", msg.getOfficialId());
        assertNull(MsgParser.parseMsg("device d1 reset"));
        assertNull(MsgParser.parseMsg(null));
    }

    @Test
    public void filesUnderCloudWindowFolder() throws IOException {
        File top = new File(AppSettings.cloudWindowDir, "t");
        File dir = new File(top, "sub");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "h\u00e9llo".getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/images/ac.png"), new File(dir, "ac.png").toPath());
        assertTrue(FileUtils.fileExists("t/sub", "a.txt"));
        assertEquals("h\u00e9llo", FileUtils.readFile("t/sub", "a.txt"));
        assertNull(FileUtils.readFile("t", "none.txt"));
        assertNotNull(FileUtils.getBitmap("t/sub", "ac.png"));
        assertNull(FileUtils.getBitmap("t", "none.png"));
        assertEquals(0, FileUtils.getFileCount(top, false));
        assertEquals(2, FileUtils.getFileCount(top, true));
        FileUtils.deleteFile(top.getPath());
        assertFalse(top.exists());
        assertEquals(0, FileUtils.getFileCount(top, true));
    }

    @Test
    public void unzipRebuildsFoldersBelowDest() throws IOException {
        File zip = new File(AppSettings.cloudWindowDir, "p.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("images/"));
            out.putNextEntry(new ZipEntry("m1/conf/c.txt"));
            out.write("cfg".getBytes(StandardCharsets.UTF_8));
        }
        File dest = new File(AppSettings.cloudWindowDir, "out");
        ZipUtils.unzip(zip.getPath(), dest.getPath());
        assertTrue(new File(dest, "images").isDirectory());
        assertEquals("cfg", new String(Files.readAllBytes(new File(dest, "m1/conf/c.txt").toPath()), StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> ZipUtils.unzip(new File(dest, "none.zip").getPath(), dest.getPath()));
    }
}
