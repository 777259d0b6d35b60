package net.ralsania.bootstrap.instance;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

/**
 * The foreground grant on Windows: a downcall to {@code AllowSetForegroundWindow} in {@code user32.dll} that captures
 * the last error. Any failure of the call surfaces as a {@link ForegroundGrant.NativeCallException}.
 */
final class WindowsForegroundGrant implements ForegroundGrant {

  /** The captured-state layout for {@code GetLastError}. */
  private static final StructLayout CAPTURE = Linker.Option.captureStateLayout();

  /** The {@code GetLastError} slot of a captured state. */
  private static final VarHandle LAST_ERROR =
      CAPTURE.varHandle(MemoryLayout.PathElement.groupElement("GetLastError"));

  /** {@code BOOL AllowSetForegroundWindow(DWORD dwProcessId)} with its last error captured per call. */
  private final MethodHandle allowSetForegroundWindow;

  WindowsForegroundGrant() {
    Linker linker = Linker.nativeLinker();
    // The library stays loaded in the global arena for the life of the JVM, and the constructor
    // throws if the library or symbol is missing.
    SymbolLookup user32 = SymbolLookup.libraryLookup("user32.dll", Arena.global());
    allowSetForegroundWindow = linker.downcallHandle(
        user32.findOrThrow("AllowSetForegroundWindow"),
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
        Linker.Option.captureCallState("GetLastError"));
  }

  @Override
  public Result allow(long aPid) throws NativeCallException {
    try (Arena arena = Arena.ofConfined()) {
      MemorySegment state = arena.allocate(CAPTURE);
      // invokeExact needs the exact signature, including the captured-state segment first, the int
      // cast and the int return.
      int bool = (int) allowSetForegroundWindow.invokeExact(state, (int) aPid);
      // The state segment is confined to this arena, so it is read before the try block closes it.
      int lastError = (int) LAST_ERROR.get(state, 0L);
      return new Result(bool, lastError);
    } catch (Throwable t) {
      throw new NativeCallException(t);
    }
  }
}
