/*
 * Reads a key/value text resource line by line into an in-memory store and answers lookups as raw
 * strings, int values with a fallback, or ';'-separated lists. load reads single bytes and splits
 * each line at the first '='. loadUnicode reads two-byte chars, skips a leading mark and splits at
 * the first ':'. Both return a usable object even when the resource can't be opened or read; in
 * that case the store is simply empty. Lines are expected to end in a two-character '\r' pair.
 */
package unnamed;

import com.peldetra.Application;

import java.io.DataInputStream;

/**
* Работа с файлом конфигурации
*/
public final class ConfigFile 
{
    /**
     * Maps key strings to value strings; the getters cast each stored value back to String.
     */
    private IntArrayStore params = null;

    private String fileName = null;

    /**
    * Чтение ini файла побайтно.
    * Разделитель ключа и значения всегда '='.
    */
    public static ConfigFile load(String fileName, char delim)
    {
        ConfigFile cfg = new ConfigFile(fileName);
        cfg.params.clear();

        try
        {
            // The outer catch swallows any failure, including a resource that can't be opened, so
            // callers get an empty config instead of an exception.
            DataInputStream dis = new DataInputStream(Application.openResource(cfg.fileName));

            boolean finished = false;
            StringBuffer buf;
            int dl;

            while (!finished)
            {
                buf = new StringBuffer();
                byte ch;
                dl = -1;
                int i = 0;

                try
                {
                    // Only the first '=' is recorded, so "a=b=c" gives key "a" and value "b=c". A
                    // line holding only "\r" leaves the buffer empty, and such a line is skipped
                    // below.
                    while ((ch = dis.readByte()) != '\r')
                    {
                        if (ch == '=')
                            if (dl == -1)
                                dl = i;

                        buf.append((char)ch);

                        i++;
                    }

                    // Consumes the character after '\r', which is expected to be the '\n' of a
                    // CRLF pair.
                    dis.readByte();

                    if (dl == -1)
                        dl = 0;
                }
                catch (Exception ex)
                {
                    // Any read error, normally end of file, ends the loop. A last line without
                    // '\r' is still stored below when it holds a '=', and skipped otherwise.
                    finished = true;
                }

                if (buf.length() > 0 && dl != -1)
                {
                    String tmp = buf.toString();
                    // Example: "stop_wait=500" gives dl 9, key "stop_wait" and value "500".
                    // Neither side is trimmed here, unlike in loadUnicode.
                    cfg.params.put(tmp.substring(0, dl), tmp.substring(dl + 1));
                }
            }

            //  Закрываем файл
            try
            {
                dis.close();
                System.gc();
            }
            catch (Exception ex1)
            {
            }
        }
        catch (Exception ex)
        {
        }

        return cfg;
    }

    /**
    * Чтение ini файла в Unicode.
    * Разделитель ключа и значения всегда ':'.
    */
    public static ConfigFile loadUnicode(String fileName, char delim)
    {
        ConfigFile cfg = new ConfigFile(fileName);
        cfg.params.clear();

        try
        {
            // readChar takes two bytes in big-endian order, so the ':' and '\r' tests only match a
            // UTF-16 big-endian file. The first char is discarded as a byte order mark.
            DataInputStream dis = new DataInputStream(Application.openResource(cfg.fileName));

            boolean finished = false;
            StringBuffer buf;
            int dl;

            //  Пропустить BOM
            dis.readChar();

            while (!finished)
            {
                buf = new StringBuffer();
                char ch;
                dl = -1;
                int i = 0;

                try
                {
                    while ((ch = dis.readChar()) != '\r')
                    {
                        if (ch == ':')
                            if (dl == -1)
                                dl = i;

                        buf.append(ch);

                        i++;
                    }

                    dis.readChar();

                    if (dl == -1)
                        dl = 0;
                }
                catch (Exception ex)
                {
                    finished = true;
                }

                if (buf.length() > 0 && dl != -1)
                {
                    String tmp = buf.toString();
                    // Only the value is trimmed; any spaces before ':' stay part of the key.
                    cfg.params.put(tmp.substring(0, dl), tmp.substring(dl + 1).trim());
                }
            }

            //  Закрываем файл
            try
            {
                dis.close();
                System.gc();
            }
            catch (Exception ex1)
            {
            }
        }
        catch (Exception ex)
        {
        }

        return cfg;
    }

    private ConfigFile()
    {
        params = new IntArrayStore((byte)5, (byte)5, 25);
    }

    private ConfigFile(String fileName)
    {
        this.fileName = fileName;

        //  Создание хранилища параметров
        params = new IntArrayStore((byte)5, (byte)5, 25);
    }

    /**
     * Returns null for a key that is not present.
     */
    public final String getParam(String name)
    {
        return (String)params.get(name);
    }

    /**
    * Вернет массив, или null для пустого значения.
    * Особенность: разделитель строк ';'
    */
    public final String[] getParamArray(String name)
    {
        String value = getParam(name);

        // c starts at 1 because n separators give n + 1 items. A missing key counts as empty.
        int c = 1, i;
        int l = value == null ? 0 : value.length();

        if (l == 0)
            return null;
        
        for(i = 0; i < l; i++)
            if (value.charAt(i) == ';')
                c++;

        String[] res = new String[c];

        // Splits from the right. For "a;b;c", c starts at 3, res[2] becomes "c" and then res[1]
        // becomes "b", and the remaining "a" goes into res[0].
        while (--c > 0)
        {
            res[c] = value.substring(value.lastIndexOf(';') + 1);
            value = value.substring(0, value.lastIndexOf(';'));
        }

        res[0] = value;

        return res;
    }

    public final String getParamUnsafe(String name)
    {
        String val;

        // A missing key throws an unchecked exception naming the key and the file.
        if ((val = (String)params.get(name)) == null)
            throw new RuntimeException("ConfigFile.getParamUnsafe: parametr " + name + "not exist in " + fileName);

        return val;
    }

    public final int getIntParam(String name, int defaultValue)
    {
        String val;

        // A missing key or a value that Integer.parseInt rejects, such as "12x", both return
        // defaultValue.
        if ((val = (String)params.get(name)) == null)
            return defaultValue;

        int tmp;

        try
        {
            tmp = Integer.parseInt(val);
        }
        catch (Exception ex)
        {
            tmp = defaultValue;
        }

        return tmp;
    }
}
