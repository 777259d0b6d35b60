package net.ralsania.bootstrap.instance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Directory permission checks: create a directory and enforce owner-only permissions, or verify without modifying that a directory is owner-only and owned by
 * the current user. Each method returns {@code null} on success, or the reason it failed.
 */
public interface DirCheck
{
	/** The plain POSIX implementation. */
	DirCheck DEFAULT = new Default();

	/** The owner-only permission set. */
	Set<PosixFilePermission> OWNER_ONLY = PosixFilePermissions.fromString("rwx------");

	/** Create the directory when missing, then enforce owner-only permissions; null on success, or why it could not be ensured. */
	@Nullable String ensureOwnerOnly(Path aDir);

	/**
	 * Verify without modifying: null passes iff the directory is not a symlink, is a directory, and, where POSIX attributes exist, is owner-only and has the same
	 * owner as {@code aOwnDir}; otherwise the refusal reason.
	 */
	@Nullable String verifyStrictOwnerOnly(Path aDir, Path aOwnDir);

	/** The plain POSIX implementation: a file system without POSIX attributes skips the owner-only part. */
	final class Default implements DirCheck
	{
		private Default()
		{
		}

		@Override
		public @Nullable String ensureOwnerOnly(final Path aDir)
		{
			try
			{
				// NOFOLLOW_LINKS makes a symlink count as "exists and is not a directory" rather
				// than being followed.
				if (!Files.isDirectory(aDir, LinkOption.NOFOLLOW_LINKS))
				{
					if (Files.exists(aDir, LinkOption.NOFOLLOW_LINKS))
					{
						return aDir + " exists and is not a directory";
					}

					// Owner-only permissions are requested at creation where POSIX applies; parent
					// directories created on the way also receive them.
					Files.createDirectories(aDir, attributesFor(aDir));
				}

				final PosixFileAttributeView view = Files.getFileAttributeView(
					aDir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
				// The permissions are reset explicitly because the umask or a directory that
				// already existed can leave other bits set.
				if (view != null && !OWNER_ONLY.equals(view.readAttributes().permissions()))
				{
					// Only the last directory is corrected; intermediate parents keep whatever
					// permissions they have.
					view.setPermissions(OWNER_ONLY);
				}

				return null;
			}
			catch (IOException | UnsupportedOperationException | SecurityException e)
			{
				return aDir + ": " + e;
			}
		}

		@Override
		public @Nullable String verifyStrictOwnerOnly(final Path aDir, final Path aOwnDir)
		{
			try
			{
				// Checked first, since a link to a suitable directory would otherwise pass the
				// checks below.
				if (Files.isSymbolicLink(aDir))
				{
					return aDir + " is a symbolic link";
				}

				if (!Files.isDirectory(aDir, LinkOption.NOFOLLOW_LINKS))
				{
					return aDir + " is not a directory";
				}

				final PosixFileAttributeView view = Files.getFileAttributeView(
					aDir, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
				// Without POSIX attributes, passing the link and directory checks is enough.
				if (view == null)
				{
					return null;
				}

				final PosixFileAttributes attributes = view.readAttributes();
				if (!OWNER_ONLY.equals(attributes.permissions()))
				{
					return aDir + " is not owner-only (" + PosixFilePermissions.toString(attributes.permissions()) + ")";
				}

				// The current user is taken to be the owner of aOwnDir, not read from a user name.
				final UserPrincipal me = Files.getOwner(aOwnDir, LinkOption.NOFOLLOW_LINKS);
				if (me.equals(attributes.owner()))
				{
					return null;
				}

				return aDir + " is owned by " + attributes.owner().getName() + ", not by " + me.getName();
			}
			catch (IOException | UnsupportedOperationException | SecurityException e)
			{
				return aDir + ": " + e;
			}
		}

		private static FileAttribute<?>[] attributesFor(final Path aDir)
		{
			if (aDir.getFileSystem().supportedFileAttributeViews().contains("posix"))
			{
				// Passing POSIX attributes to a file system that lacks the view would fail the
				// create with UnsupportedOperationException.
				return new FileAttribute<?>[]{ PosixFilePermissions.asFileAttribute(OWNER_ONLY) };
			}

			return new FileAttribute<?>[0];
		}
	}
}
