package net.ralverex.trackit;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Android looks charset names up as ICU does, ignoring case, '-' and '_' (so "UTF_8" is UTF-8);
 * the JVM is strict. Registered on the test class path, this gives the host Android's matching.
 */
public class LooseCharsets extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String wanted = loose(name);
        for (Charset charset : Charset.availableCharsets().values()) {
            if (loose(charset.name()).equals(wanted)) return charset;
            for (String alias : charset.aliases()) {
                if (loose(alias).equals(wanted)) return charset;
            }
        }
        return null;
    }

    private static String loose(String name) {
        return name.replaceAll("[-_ ]", "").toLowerCase();
    }
}
