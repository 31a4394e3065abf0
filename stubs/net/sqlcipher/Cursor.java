// Stand-in for SQLCipher (net.zetetic:android-database-sqlcipher), whose native library has no build
// for this JVM: the cursor type the project's databases hand out. See README, "Stand-ins".
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
