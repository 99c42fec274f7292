package androidx.datastore.preferences.protobuf;

import java.io.IOException;

/** Thrown when bytes are not valid UTF-8. */
public class A_2 extends IOException {
}
