// Stand-in for Firebase Realtime Database's reference to a path; setValue writes the value's public fields as JSON.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONValue;

public class DatabaseReference {

    private final File root;
    private final String path;

    DatabaseReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<Void> setValue(Object value) {
        try {
            Object json = value;
            if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map)) {
                Map<String, Object> fields = new LinkedHashMap<String, Object>();
                // Unlike Firebase, which also reads public getters and accepts lists, only public
                // non-static fields are written here, so a List or a getter-only bean becomes an
                // empty object.
                for (Field f : value.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers()))
                        fields.put(f.getName(), f.get(value));
                json = fields;
            }
            File file = new File(root, path + ".json");
            file.getParentFile().mkdirs();
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                JSONValue.writeJSONString(json, out);
            } finally {
                out.close();
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
