package net.ralsania.bootstrap;

import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The generic bootstrap launcher: finds and reads a {@code .conf} file, parses it into a {@link BootstrapConfig} and hands that to the {@link Launcher}.
 */
public final class Bootstrap
{
	/**
	 * System property selecting whether a configuration failure is rendered as a dialog, besides the mandatory stderr line.
	 */
	public static final String ERROR_DIALOG_PROPERTY = "bootstrap.error.dialog";

	/**
	 * Process exit code when the bootstrap could not start the application.
	 */
	static final int LAUNCHER_FAILURE_EXIT = 2;

	private Bootstrap()
	{
	}

	/**
	 * Entry point: launches with the real system properties, stderr, headless check and Swing dialog, and exits with the returned code when it is not {@code 0}.
	 */
	public static void main(final String[] args) throws Exception
	{
		// The dialog consumer blocks on the EDT until the user closes it, so the exit below only
		// happens after the message was seen.
		final int rc = launch(args, Bootstrap.class.getProtectionDomain(), System::getProperty, System.err,
			() -> GraphicsEnvironment.isHeadless(), message -> showErrorDialog(message, SwingUtilities::invokeAndWait));

		// A zero code returns normally instead of exiting, so non-daemon threads the application
		// started keep the JVM alive.
		if (rc != 0)
		{
			System.exit(rc);
		}
	}

	/**
	 * The injectable core of {@link #main(String[])}: run the bootstrap and, when it fails with a {@link BootstrapException}, report on stderr and optionally render a dialog,
	 * returning the launch-failure exit code ({@link #LAUNCHER_FAILURE_EXIT}) instead of calling {@link System#exit}; {@code 0} means the run completed normally.
	 *
	 * @param args
	 *            the command-line arguments handed on to the application
	 * @param protectionDomain
	 *            the protection domain of the {@link Bootstrap} class, used to locate the configuration
	 * @param sysLookup
	 *            the system property lookup; also consulted for {@value #ERROR_DIALOG_PROPERTY}
	 * @param err
	 *            the error stream the failure line and any dialog-show failure are written to
	 * @param headless
	 *            whether the JVM runs headless; a headless JVM shows no dialog
	 * @param dialog
	 *            shows the full message in a dialog
	 * @return {@code 0} on success, else the launch-failure exit code ({@link #LAUNCHER_FAILURE_EXIT})
	 * @throws Exception
	 *             any failure other than a {@link BootstrapException}
	 */
	static int launch(final String[] args, final ProtectionDomain protectionDomain, final UnaryOperator<String> sysLookup,
		final PrintStream err, final BooleanSupplier headless, final Consumer<String> dialog) throws Exception
	{
		try
		{
			run(args, protectionDomain, sysLookup);
			return 0;
		}
		catch (final BootstrapException e)
		{
			// The stderr line is always written, even when a dialog follows, so a headless or
			// scripted run still sees the cause.
			err.println("bootstrap: " + e.getMessage());
			// String.valueOf turns a null exception message into the text "null" rather than
			// failing while reporting.
			showErrorDialogIfEnabled(String.valueOf(e.getMessage()), sysLookup, headless, dialog, err);
			return LAUNCHER_FAILURE_EXIT;
		}
	}

	/**
	 * Show the failure message as a dialog when {@value #ERROR_DIALOG_PROPERTY} is {@code true} and the JVM is not headless, and report whether it was shown.
	 *
	 * A failure of the dialog itself is written to {@code err} and does not propagate.
	 *
	 * @return whether the dialog was actually shown (a {@code true} property but headless or a failed dialog is {@code false})
	 */
	static boolean showErrorDialogIfEnabled(final String message, final UnaryOperator<String> sysLookup,
		final BooleanSupplier headless, final Consumer<String> dialog, final PrintStream err)
	{
		// Boolean.parseBoolean treats an absent property and any value other than a
		// case-insensitive "true" as false, so the dialog is opt-in.
		if (!Boolean.parseBoolean(sysLookup.apply(ERROR_DIALOG_PROPERTY)) || headless.getAsBoolean())
		{
			return false;
		}

		// A dialog failure must not mask the original configuration error, which was already
		// printed and still yields the failure exit code.
		try
		{
			dialog.accept(message);
		}
		catch (RuntimeException | Error ex)
		{
			err.println("bootstrap: cannot show the error dialog: " + ex);
			return false;
		}

		return true;
	}

	/**
	 * The error dialog's full text: a fixed lead, the failure {@code message}, then a fixed pointer at the configuration files.
	 */
	static String errorDialogText(final String message)
	{
		return "The application could not be started:\n\n" + message + "\n\n"
			+ "The launcher reads its configuration from the .conf file beside it and, if present, from your user configuration file.";
	}

	/**
	 * The non-editable message body: a word-wrapping area with a preferred width of 70 columns, so a long line breaks instead of widening the dialog.
	 */
	static JTextArea errorTextArea(final String message)
	{
		// Zero rows lets the height follow the wrapped text, while 70 columns fixes the preferred
		// width.
		final JTextArea text = new JTextArea(errorDialogText(message), 0, 70);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		// Non-opaque, so the option pane's background shows through and the text reads as a label,
		// not an input field.
		text.setOpaque(false);

		return text;
	}

	/**
	 * Build the error pane without showing it: the message text area with an error icon.
	 *
	 * @param text
	 *            the failure message
	 */
	static JOptionPane errorPane(final String text)
	{
		return new JOptionPane(errorTextArea(text), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Show the dialog on the EDT and return only after it was closed; an interruption or a failure inside the dialog becomes an {@link IllegalStateException}.
	 */
	static void showErrorDialog(final String text, final EdtRunner edt)
	{
		try
		{
			// The Swing components are built inside the EDT task, never on the calling thread.
			edt.runAndWait(() -> showOnTop(text));
		}
		catch (final InterruptedException e)
		{
			// The interrupt flag is restored before wrapping, so callers further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted before the error dialog was shown", e);
		}
		catch (final InvocationTargetException e)
		{
			// The cause is unwrapped so the reported failure names the exception thrown inside the
			// dialog, not the reflective wrapper.
			throw new IllegalStateException("error dialog failed", e.getCause());
		}
	}

	/** Runs a task on the EDT and waits for it to finish. */
	@FunctionalInterface
	interface EdtRunner
	{
		void runAndWait(Runnable task) throws InterruptedException, InvocationTargetException;
	}

	/** Show the dialog always-on-top and block until it is closed, then dispose it. */
	private static void showOnTop(final String text)
	{
		final JDialog dialog = errorPane(text).createDialog("Cannot start the application");
		dialog.setAlwaysOnTop(true);
		// On a modal dialog this call blocks until it is closed, so dispose runs only afterwards.
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Locate and read the config, parse it, and launch the application with it.
	 */
	static void run(final String[] args, final ProtectionDomain protectionDomain, final UnaryOperator<String> sysLookup) throws Exception
	{
		// Order matters: each step needs the previous one's result, and any of them may stop the
		// launch with a BootstrapException.
		final Path configPath = ConfigLocator.locate(protectionDomain, sysLookup);
		final List<String> lines = ConfigFiles.read(configPath, "bootstrap config", "override with -Dbootstrap.config=<path>");
		final BootstrapConfig config = ConfigParser.parse(lines, configPath);
		Launcher.launch(config, args, protectionDomain);
	}

}
