/*
 * Persists, restores and clears a list of cookie strings.
 */
package com.gallavio.sapi;

import java.util.List;

public interface ISaveStrategy {

    void save(List<String> cookies);

    List<String> restore();

    void clean();
}
