// Builder of the binary upload request (/file/upload-from-binary): the file's bytes go as Base64 in the body.
package com.welbelor.mocaa;

import android.app.Activity;
import android.util.Base64;

import com.welbelor.mocaa.result.MocaaListener;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

class BinaryUploadRequests {

    /**
     * path is the file to read; fileName is the name the server stores it under.
     */
    static ApiTask makeUploadBinaryRequest(Activity activity, final String path, final String fileName, MocaaListener.ApiListener listener) {
        // The task calls buildBody only when it runs, so the file is read at send time and not
        // when the request is made.
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.UPLOAD_BINARY, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                // The whole file is held in memory. A missing or unreadable path makes buildBody
                // throw instead of producing a body.
                byte[] data = Files.readAllBytes(new File(path).toPath());

                JSONObject body = commonBody();
                body.put("file_name", AccountIdHasher.hash(fileName));
                // NO_WRAP keeps the Base64 text on one line, so the JSON string has no embedded
                // newlines; the text is about a third larger than the file.
                body.put("binary", Base64.encodeToString(data, Base64.NO_WRAP));
                return body;
            }
        };
    }
}
