// Stand-in for the com.nianzai utility library (not served by any registry): only the members the project calls.
package com.nianzai.util;

public interface Callback<T> {
    void execute(T t);
}
