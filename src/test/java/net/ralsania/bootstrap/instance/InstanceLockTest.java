/*
 * Checks InstanceLock.tryLock's three outcomes and DirCheck's two folder checks, which return null
 * on success and otherwise a message naming the path.
 */
package net.ralsania.bootstrap.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The instance lock, and the owner-only checks of the folders it lives in. */
class InstanceLockTest {

  @TempDir
  Path dir;

  @Test
  void firstProbeAcquiresAndLaterOnesSeeItHeld() {
    Path lockFile = dir.resolve("instance/instance.lock");

    // The lock file's parent folder does not exist yet; a second lock in the same process then
    // sees HELD while the first still holds it.
    assertEquals(LockProbe.Status.ACQUIRED, new InstanceLock().tryLock(lockFile));
    assertEquals(LockProbe.Status.HELD, new InstanceLock().tryLock(lockFile));
    // An opener that throws IOException makes the probe report UNSUPPORTED instead of failing.
    assertEquals(LockProbe.Status.UNSUPPORTED, new InstanceLock(aFile -> { throw new IOException("no locks"); }).tryLock(lockFile));
  }

  @Test
  void ensureOwnerOnlyCreatesOrMendsAFolderAndRefusesAFile() throws IOException {
    Path created = dir.resolve("a/b");
    // Both missing levels are created, with owner-only permissions.
    assertNull(DirCheck.DEFAULT.ensureOwnerOnly(created));
    assertEquals(DirCheck.OWNER_ONLY, Files.getPosixFilePermissions(created));

    // Loosened permissions are narrowed back rather than refused.
    Files.setPosixFilePermissions(created, PosixFilePermissions.fromString("rwxr-xr-x"));
    assertNull(DirCheck.DEFAULT.ensureOwnerOnly(created));
    assertEquals(DirCheck.OWNER_ONLY, Files.getPosixFilePermissions(created));

    Path file = Files.createFile(dir.resolve("f"));
    assertEquals(file + " exists and is not a directory", DirCheck.DEFAULT.ensureOwnerOnly(file));
  }

  @Test
  void verifyStrictOwnerOnlyRefusesALinkAFileAndAnOpenFolder() throws IOException {
    Path own = Files.createDirectory(dir.resolve("own"), PosixFilePermissions.asFileAttribute(DirCheck.OWNER_ONLY));
    assertNull(DirCheck.DEFAULT.verifyStrictOwnerOnly(own, own));

    // The link is refused even though its target is owner-only, so the check does not follow
    // links.
    Path link = Files.createSymbolicLink(dir.resolve("link"), own);
    assertEquals(link + " is a symbolic link", DirCheck.DEFAULT.verifyStrictOwnerOnly(link, own));
    Path file = Files.createFile(dir.resolve("f"));
    assertEquals(file + " is not a directory", DirCheck.DEFAULT.verifyStrictOwnerOnly(file, own));
    // Group read and execute are enough to refuse, and the message ends with the permission
    // string.
    Files.setPosixFilePermissions(own, PosixFilePermissions.fromString("rwxr-x---"));
    assertTrue(DirCheck.DEFAULT.verifyStrictOwnerOnly(own, own).endsWith(" is not owner-only (rwxr-x---)"));
  }
}
