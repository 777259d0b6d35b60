package net.ralsania.bootstrap.instance;

/** The time source and sleeper of the hand-off loops, injected through {@link InstanceGate.Deps} so tests run without waiting. */
public interface Clock {

  /** The real clock: {@link System#nanoTime} and {@link Thread#sleep}. */
  Clock SYSTEM = new Clock() {
    @Override
    public long nanoTime() {
      // nanoTime has no fixed origin, so deadlines must compare against an earlier nanoTime and
      // not the wall clock.
      return System.nanoTime();
    }

    @Override
    public void sleep(long aMillis) throws InterruptedException {
      Thread.sleep(aMillis);
    }
  };

  /** A monotonic time in nanoseconds; only differences are meaningful. */
  long nanoTime();

  /** Waits {@code aMillis} milliseconds. */
  void sleep(long aMillis) throws InterruptedException;
}
