// Stand-in of the host program's settings file: [section] lines and key = value lines.
package gestioneFatture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IniFile {

    private final Map<String, String> values = new HashMap<>();

    public IniFile(String path) throws IOException {
        String section = "";
        for (String line : Files.readAllLines(Paths.get(path))) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[")) {
                section = line.substring(1, line.indexOf(']'));
            } else if (eq > 0) {
                values.put(section + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public String getValue(String section, String key) {
        return values.get(section + "." + key);
    }

    public boolean getValueBoolean(String section, String key, boolean def) {
        String value = getValue(section, key);
        return value == null ? def : Boolean.parseBoolean(value);
    }
}
