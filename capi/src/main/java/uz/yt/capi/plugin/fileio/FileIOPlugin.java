/*
 * Exposes two file operations as plugin functions under the plugin name fileio. write_file takes a
 * Base64 zip and a hex signature. It checks the target disk and the signature, then unpacks every
 * entry onto that disk. load_file checks that a path names a readable regular file and stores that
 * file in a new session, returning the session key. Failures come back as fail or
 * runtime-exception responses rather than as thrown exceptions.
 */
package uz.yt.capi.plugin.fileio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.capi.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.json.JsonRuntimeException;
import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.utils.CommonUtils;

public class FileIOPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(FileIOPlugin.class.getName());

    public FileIOPlugin() {
        super("fileio", "Плагин для работы с файлами");
    }

    @Func(name = "write_file", desc = "Записать содержимое zip файла на диск")
    public JsonResponse writeFile(@Arg(name = "disk", desc = "Диск") String disk,
                                  @Arg(name = "zip_64", desc = "Zip файл в кодировке BASE64") String zip_64,
                                  @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) Zip файла") String signature_hex
    ) {
        JsonResponse result;

        // The disk name must exactly match an entry in the set that findDisks returns; otherwise a
        // fail response is returned before anything is decoded.
        Set<String> disks = CommonUtils.findDisks();

        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        try {
            byte[] zip = Base64.decode(zip_64);

            // The signature is checked over the raw zip bytes with this plugin's provider before
            // any entry is unpacked, so a bad signature writes nothing.
            if (!CommonUtils.verifyContent(zip, signature_hex, this.provider)) {
                return new JsonFailResponse("Подпись файла недействительна");
            }


            Map<String, byte[]> files = CommonUtils.getZipContent(zip);

            // Each entry name is resolved relative to the chosen disk, and entries are saved in
            // the map's iteration order. An exception partway through stops the loop after the
            // earlier entries have already been saved.
            for (String name : files.keySet()) {
                File f = new File(disk, name);
                CommonUtils.saveFile(f, files.get(name));
            }


            result = new JsonSuccessfulResponse();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, this.name, e);
            result = new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, this.name, t);
            result = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

        return result;

    }

    @Func(name = "load_file", desc = "Загруить файл")
    public JsonResponse loadFile(@Arg(name = "path", desc = "Путь к файлу") String path) {
        JsonResponse result;
        File f = new File(path);
        // A missing path and a path that is not a regular file, such as a directory, both get the
        // same fail message.
        if (!f.exists()) {
            result = new JsonFailResponse("Файл не существует");
            return result;
        }

        if (!f.isFile()) {
            result = new JsonFailResponse("Файл не существует");
            return result;
        }

        if (!f.canRead()) {
            result = new JsonFailResponse("Неь доступа к чтению файла");
            return result;
        }

        // The session stores the File object under $$FILE and the enum name FILE under $TYPE. The
        // key returned by the session manager becomes the response's identifier, sent together
        // with that type.
        SessionData data = new SessionData();
        data.put("$TYPE", SessionManager.Type.FILE.name());
        data.put("$$FILE", f);
        String key = sessionManager.setSessionData(data);
        result = new JsonIdTypeResponse(key, (String) data.get("$TYPE"));


        return result;
    }

}
