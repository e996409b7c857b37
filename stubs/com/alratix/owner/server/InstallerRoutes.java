// Stand-in for the app's server, not the real one: the Android installer endpoint. It serves the
// newest K1-Retail-Owner-<version>.apk of the release folder (-Dk1.releaseDir, default "releases").
package com.alratix.owner.server;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InstallerRoutes {
    private static final Pattern NAME = Pattern.compile("K1-Retail-Owner-((\\d+)\\.(\\d+)\\.(\\d+))\\.apk");

    private InstallerRoutes() {}

    static void register(StubServer server) {
        File folder = new File(System.getProperty("k1.releaseDir", "releases"));
        server.route("GET", "/api/retail-app-installer", call -> installer(call, folder));
    }

    /** ?platform=android&appUpdate=1[&metadata=1]: the release's metadata, or without metadata=1 its bytes. */
    static void installer(Call call, File folder) throws Exception {
        if (call.session() == null) { call.error(401, "请重新登录"); return; }
        Matcher release = call.query("platform").equals("android") ? newest(folder) : null;
        if (release == null) { call.error(404, "没有可用的安装包"); return; }
        byte[] bytes = Files.readAllBytes(new File(folder, release.group()).toPath());
        if (!call.query("metadata").equals("1")) call.send(200, "application/vnd.android.package-archive", bytes);
        else call.json(200, Json.obj("version", release.group(1), "fileName", release.group(), "sizeBytes", bytes.length,
                "platform", "android", "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))));
    }

    /** The name of the highest version, compared part by part as numbers, or null. */
    private static Matcher newest(File folder) {
        Matcher best = null;
        long[] bestVersion = null;
        File[] files = folder.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            Matcher name = NAME.matcher(file.getName());
            if (!name.matches()) continue;
            long[] version = new long[3];
            for (int i = 0; i < 3; i++) version[i] = Long.parseLong(name.group(i + 2));
            if (best == null || Arrays.compare(version, bestVersion) > 0) { best = name; bestVersion = version; }
        }
        return best;
    }
}
