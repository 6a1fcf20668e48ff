import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;

/**
 * Runs a MIDlet inside MicroEmulator 2.0.4 in this JVM, headless (what org.microemu.app.Headless does,
 * minus its launcher), on a 240x320 device (the emulator's --resizableDevice 240 320).
 *
 * Every start() is a fresh VM for the game, as on a phone: MicroEmulator loads the MIDlet and every class
 * and resource of target/classes in a new org.microemu.app.classloader.MIDletClassLoader (child-first,
 * instrumented as in the emulator's window), so all statics start anew; only java.*, javax.* (MIDP) and
 * the emulator's classes are shared. Tests therefore reach the game's statics by name, through
 * i/b/l/get/ints/bytes/set/call, which use the classes of the current (or, after stop(), the last) start.
 * The instrumentation (ASM 3: new Thread becomes MicroEmulator's MIDletThread, ended with the MIDlet) reads
 * class files up to Java 8 without invokedynamic: no lambdas in a MIDlet, and keep the pom's target 1.8
 * (from 9 on javac compiles string + to invokedynamic; from 11 nested classes get attributes ASM 3 breaks).
 *
 * One Emulator is one phone: its record stores live in a temp dir of its own (written to disk by
 * MicroEmulator's FileRecordStoreManager), so stop() then start() again is a restart that keeps the saves,
 * and a new Emulator starts with none.
 *
 * <pre>
 * Emulator emu = new Emulator();          // GloftIMRT with the .jad's properties
 * emu.start();                            // new GloftIMRT(), startApp(), as the phone does
 * emu.waitFor(() -> emu.i("currentScreen") == 4, 5000);
 * emu.press(Emulator.FIRE);
 * emu.stop();                             // destroyApp(true); waits for the MIDlet's threads to end
 * </pre>
 */
public class Emulator {
  /** MIDP key codes of the emulated phone. */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
      SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = '5';
  public static final int WIDTH = 240, HEIGHT = 320;
  /** How long press() keeps a key down: a short human tap, a bit more than two 40 ms frames. */
  public static int tapMs = 100;

  private static Host host;  // one MicroEmulator per JVM; its device and input method are reused

  private final String midletClass;
  private final Map<String, String> props = new LinkedHashMap<>();
  private final File rmsDir;
  private MIDletAccess access;  // the running MIDlet, as the emulator sees it; null when stopped
  private ClassLoader loader;  // the MIDlet class loader of the current or last start
  private Set<Thread> threadsBefore;

  /** The game, GloftIMRT, with the properties of target/game-1.0.0.jad (see pom.xml). */
  public Emulator() {
    this("GloftIMRT", "Game", "Game developers");
  }

  public Emulator(String midletClass, String name, String vendor) {
    this.midletClass = midletClass;
    props.put("MIDlet-Name", name);
    props.put("MIDlet-Vendor", vendor);
    props.put("MIDlet-Version", "1.0.0");
    props.put("MIDlet-1", name + ", , " + midletClass);
    props.put("MicroEdition-Profile", "MIDP-2.0");
    props.put("MicroEdition-Configuration", "CLDC-1.1");
    try {
      rmsDir = Files.createTempDirectory("rms-").toFile();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      File[] files = rmsDir.listFiles();
      for (File f : files == null ? new File[0] : files) f.delete();
      rmsDir.delete();
    }));
  }

  /** Adds or changes a .jad property before start() (e.g. "HAS-BLOOD"). */
  public Emulator property(String key, String value) {
    props.put(key, value);
    return this;
  }

  /** Creates the MIDlet and calls its startApp() the way MicroEmulator starts one. */
  public synchronized void start() {
    if (access != null) throw new IllegalStateException("already started");
    if (host == null) host = new Host();
    threadsBefore = Thread.getAllStackTraces().keySet();
    host.destroyed = false;
    host.error = null;
    host.errorCause = null;
    host.uncaught = null;
    host.setJad(props);
    host.setRecordStoreManager(new TempDirRecordStoreManager(rmsDir));
    List<String> args = new ArrayList<>(Arrays.asList(
        "--resizableDevice", "" + WIDTH, "" + HEIGHT, midletClass));
    host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    host.initMIDlet(true);  // new MIDlet(), MIDletAccess.startApp() on this thread
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    if (midlet == null || !midlet.getClass().getName().equals(midletClass))
      throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + host.error, host.errorCause);
    access = MIDletBridge.getMIDletAccess(midlet);
    loader = midlet.getClass().getClassLoader();
  }

  /** Display.getCurrent() of the MIDlet; null before its first setCurrent() took effect, or once it ended. */
  public Displayable current() {
    MIDletAccess a = access;
    DisplayAccess da = a == null ? null : a.getDisplayAccess();
    return da == null ? null : da.getCurrent();
  }

  /** True while the current Displayable is the game's GameCanvas. */
  public boolean canvasShown() {
    Displayable d = current();
    return d != null && d.getClass().getName().equals(MAIN_CLASS);
  }

  /** Presses and releases a key, holding it tapMs; returns when the Canvas got keyReleased. */
  public void press(int key) {
    hold(key);
    sleep(tapMs);
    release(key);
  }

  /**
   * Presses a key as the emulator does when its phone button is clicked: the device's InputMethod turns it
   * into Canvas.keyPressed on the event thread (or into a Command, for a soft key on a non-full-screen
   * screen with commands). Returns once the event was dispatched.
   */
  public void hold(int key) {
    inputMethod().buttonPressed(button(key), '\0');
    onEventThread(() -> { });
  }

  /** Releases a key; the emulated device delivers keyReleased 50 ms later. Returns once it was dispatched. */
  public void release(int key) {
    J2SEInputMethod im = inputMethod();
    im.buttonReleased(button(key), '\0');
    if (DeviceFactory.getDevice().hasRepeatEvents()) {  // the release goes through a 50 ms timer: queue after it
      CountDownLatch fired = new CountDownLatch(1);
      ((Timer) read(im, J2SEInputMethod.class, "keyReleasedDelayTimer")).schedule(new TimerTask() {
        public void run() { fired.countDown(); }
      }, 60);
      await(fired, 5000, "key release timer");
    }
    onEventThread(() -> { });
  }

  /**
   * Polls cond every 10 ms until it holds; fails after timeoutMs, naming an exception that ended a thread
   * meanwhile (the game loop, or the event thread that paints and delivers keys). Exceptions in cond count
   * as "not yet".
   */
  public void waitFor(BooleanSupplier cond, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    RuntimeException last = null;
    while (true) {
      try {
        if (cond.getAsBoolean()) return;
      } catch (RuntimeException e) {
        last = e;
      }
      if (System.currentTimeMillis() > end) {
        Throwable u = host == null ? null : host.uncaught;
        throw new AssertionError("condition not met within " + timeoutMs + " ms"
            + (destroyed() ? "; the MIDlet called notifyDestroyed" : "")
            + (u != null ? "; uncaught in a thread: " + u : ""), last != null ? last : u);
      }
      sleep(10);
    }
  }

  /** The host pauses the MIDlet: MIDlet.pauseApp() (MicroEmulator does this when its window is minimized). */
  public void pause() {
    running().pauseApp();
  }

  /** The host resumes it: MIDlet.startApp() again (MicroEmulator: window restored). */
  public void resume() {
    try {
      running().startApp();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The current screen is hidden (e.g. an incoming call): Displayable.hideNotify on the event thread. */
  public void hide() {
    notifyCurrent("hideNotify");
  }

  /** It comes back: showNotify on the event thread, then a repaint, as Display.setCurrent does. */
  public void show() {
    notifyCurrent("showNotify");
    Displayable d = current();
    if (d instanceof Canvas) ((Canvas) d).repaint();
  }

  /** True once the MIDlet called notifyDestroyed() (since the last start()). */
  public boolean destroyed() {
    return host != null && host.destroyed;
  }

  /**
   * Ends the MIDlet as the emulator does (MIDletAccess.destroyApp(true): destroyApp unless it called
   * notifyDestroyed already, hideNotify, event thread stopped), then waits up to 5 s for every non-daemon
   * thread started since start() to end, so the next test starts clean. A thread still waiting after 2 s is
   * left behind, as a phone's VM would just end it (the game's music thread waits for a tune for ever).
   */
  public synchronized void stop() {
    MIDletAccess a = access;
    if (a == null) return;
    access = null;
    DisplayAccess da = a.getDisplayAccess();
    Object repaintsLock = da == null ? null : read(read(da.getDisplay(), Display.class, "eventDispatcher"),
        EventDispatcher.class, "serviceRepaintsLock");
    for (int attempt = 1; ; attempt++) {
      try {
        a.destroyApp(true);  // after notifyDestroyed MicroEmulator skips MIDlet.destroyApp and only cleans up
        break;
      } catch (java.util.ConcurrentModificationException e) {
        // MicroEmulator walked its table of MIDlet contexts while another thread changed it: once more
        if (attempt == 3) throw e;
        sleep(50);
      } catch (Exception e) {
        throw new IllegalStateException("destroyApp failed", e);
      }
    }
    // the emulator goes back to its launcher, which held the last reference to the ended MIDlet (and its classes)
    host.getLauncher().setCurrentMIDlet(host.getLauncher());
    long end = System.currentTimeMillis() + 2000;
    List<Thread> left;
    do {
      if (repaintsLock != null) {
        // The event thread is gone now, so a MIDlet thread in Canvas.serviceRepaints() would wait forever
        // (on a phone the VM just ends): wake it up, as that paint will never come.
        synchronized (repaintsLock) {
          repaintsLock.notifyAll();
        }
      }
      left = new ArrayList<>();
      for (Thread t : Thread.getAllStackTraces().keySet())
        if (t.isAlive() && !t.isDaemon() && !threadsBefore.contains(t)) left.add(t);
      if (left.isEmpty()) return;
      sleep(10);
    } while (System.currentTimeMillis() < end);
  }

  /** The screen as the canvas last painted it, a MIDP Image (see pixels). */
  public Object screen() {
    return host.screen();
  }

  /** The colours (0xRRGGBB) of a rectangle of a MIDP Image: the screen() or a picture of the game's. */
  public static int[] pixels(Object image, int x, int y, int w, int h) {
    int[] rgb = new int[w * h];
    ((Image) image).getRGB(rgb, 0, w, x, y, w, h);
    for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
    return rgb;
  }

  // ---- the game's statics, in the classes of the current start ("name" = GameCanvas's, "Cls.name" = Cls's) ----

  /** An instance field of one of the game's objects, e.g. field(player, "sprite"). */
  public static Object field(Object object, String name) {
    try {
      Field f = object.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(object);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Sets an instance field of one of the game's objects. */
  public static void setField(Object object, String name, Object value) {
    try {
      Field f = object.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(object, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A static field's value, also a private one's (a primitive comes boxed). */
  public Object get(String name) {
    return reflect(() -> field(name).get(null));
  }

  /** An int (or byte, short, char) static field. */
  public int i(String name) {
    return reflect(() -> field(name).getInt(null));
  }

  /** A long (or narrower integer) static field. */
  public long l(String name) {
    return reflect(() -> field(name).getLong(null));
  }

  /** A boolean static field. */
  public boolean b(String name) {
    return reflect(() -> field(name).getBoolean(null));
  }

  /** An int[] static field (the game's own array, not a copy). */
  public int[] ints(String name) {
    return (int[]) get(name);
  }

  /** A byte[] static field (the game's own array, not a copy). */
  public byte[] bytes(String name) {
    return (byte[]) get(name);
  }

  /** Sets a static field (a boxed value for a primitive), on this thread: mind the game thread. */
  public void set(String name, Object value) {
    reflect(() -> {
      field(name).set(null, value);
      return null;
    });
  }

  /** Calls a static method, also a private one, on this thread (e.g. call("LevelLogic.loadRecord", 1)). */
  public Object call(String name, Object... args) {
    return reflect(() -> {
      for (Method m : gameClass(name).getDeclaredMethods()) {
        if (!m.getName().equals(member(name)) || m.getParameterCount() != args.length) continue;
        m.setAccessible(true);
        try {
          return m.invoke(null, args);
        } catch (IllegalArgumentException wrongTypes) {  // another overload
        }
      }
      throw new NoSuchMethodException(name + Arrays.toString(args));
    });
  }

  // ---- internals ----

  private static final String MAIN_CLASS = "GameCanvas";  // whose statics a name without a class means

  private Class<?> gameClass(String name) throws ClassNotFoundException {
    if (loader == null) throw new IllegalStateException("not started");
    int dot = name.lastIndexOf('.');
    return Class.forName(dot < 0 ? MAIN_CLASS : name.substring(0, dot), true, loader);
  }

  private static String member(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  private Field field(String name) throws ReflectiveOperationException {
    Field f = gameClass(name).getDeclaredField(member(name));
    f.setAccessible(true);
    return f;
  }

  private interface Reflection<T> {
    T run() throws ReflectiveOperationException;
  }

  /** Runs a reflective access; an exception of the called method comes out as it is. */
  private static <T> T reflect(Reflection<T> r) {
    try {
      return r.run();
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new IllegalStateException(t);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private MIDletAccess running() {
    if (access == null) throw new IllegalStateException("not started");
    return access;
  }

  private static J2SEInputMethod inputMethod() {
    return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
  }

  /** The device's button that sends this MIDP key code (the 240x320 device has 0-9 * # arrows fire soft keys). */
  private static J2SEButton button(int key) {
    for (Object b : DeviceFactory.getDevice().getButtons())
      if (((J2SEButton) b).getKeyCode() == key) return (J2SEButton) b;
    throw new IllegalArgumentException("the device has no key " + key);
  }

  /** Runs r on MicroEmulator's event thread (via Display.callSerially, after queued key/paint events) and waits. */
  private void onEventThread(Runnable r) {
    DisplayAccess da = running().getDisplayAccess();
    if (da == null) return;  // the MIDlet has ended: nothing is dispatched any more
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] error = new Throwable[1];
    da.getDisplay().callSerially(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        error[0] = t;
      } finally {
        done.countDown();
      }
    });
    for (long end = System.currentTimeMillis() + 5000; done.getCount() > 0 && !destroyed(); sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("event thread did not respond within 5000 ms");
    }
    if (error[0] != null) throw new IllegalStateException(error[0]);
  }

  /** Calls the emulator's package-private Displayable.hideNotify(Display) / showNotify(Display). */
  private void notifyCurrent(String method) {
    Displayable d = current();
    if (d == null) throw new IllegalStateException("no current Displayable");
    Display display = running().getDisplayAccess().getDisplay();
    onEventThread(() -> reflect(() -> {
      Method m = Displayable.class.getDeclaredMethod(method, Display.class);
      m.setAccessible(true);
      return m.invoke(d, display);
    }));
  }

  /** A field of o (null: a static field) of class c, also a private one. */
  private static Object read(Object o, Class<?> c, String field) {
    return reflect(() -> {
      Field f = c.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(o);
    });
  }

  private static void await(CountDownLatch l, long ms, String what) {
    try {
      if (!l.await(ms, TimeUnit.MILLISECONDS)) throw new AssertionError(what + " did not respond within " + ms + " ms");
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** MicroEmulator's Common with the EmulatorContext of org.microemu.app.Headless and no launcher MIDlet. */
  private static class Host extends Common {
    volatile boolean destroyed;
    volatile String error;  // the emulator's last error message (it only logs them), e.g. startApp threw
    volatile Throwable errorCause;
    volatile Throwable uncaught;  // e.g. an exception in showNotify kills MicroEmulator's event thread

    Host() {
      super(new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
          return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
      });
      // MicroEmulator's log: its warnings and errors, less its note on each Java 8 class it loads. An exception
      // that ends a MIDlet's thread is caught and logged by MIDletThread.run: it counts as uncaught here.
      LoggerAppender console = new StdOutAppender();
      Logger.removeAllAppenders();
      Logger.addAppender(e -> {
        if ("MIDletThread throws".equals(e.getMessage())) uncaught(Thread.currentThread(), e.getThrowable());
        else if (e.getLevel() >= LoggingEvent.WARN && !e.getMessage().startsWith("Loading MIDlet class")) console.append(e);
      });
      Thread.setDefaultUncaughtExceptionHandler(this::uncaught);
      Message.addListener((level, title, text, cause) -> {
        if (level == Message.ERROR) {
          error = title + ": " + text;
          errorCause = cause;
        }
      });
    }

    Object screen() {  // the picture that NoUiDisplayComponent paints the canvas into
      return ((NoUiDisplayComponent) emulatorContext.getDisplayComponent()).getDisplayImage();
    }

    void uncaught(Thread thread, Throwable e) {
      uncaught = e;
      System.err.print("Exception in thread \"" + thread.getName() + "\" ");
      e.printStackTrace();
    }

    void setJad(Map<String, String> props) {  // what Common.getAppProperty answers from
      jad.clear();
      for (Map.Entry<String, String> e : props.entrySet()) jad.getMainAttributes().putValue(e.getKey(), e.getValue());
    }

    @Override
    public void notifyDestroyed(MIDletContext context) {  // MIDlet.notifyDestroyed() lands here
      destroyed = true;
      super.notifyDestroyed(context);
    }

    @Override
    protected void startLauncher(MIDletContext context) {
      // Common would now destroy the ended MIDlet and show its MIDlet-list launcher; do only the first part.
      if (context == null || context.isLauncher() || context.getMIDletAccess() == null) return;
      try {
        context.getMIDletAccess().destroyApp(true);  // no destroyApp call after notifyDestroyed; cleans the Display
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** MicroEmulator's file record stores (one .rs file per store), kept in a folder of this Emulator. */
  private static class TempDirRecordStoreManager extends FileRecordStoreManager {
    private final File dir;

    TempDirRecordStoreManager(File dir) { this.dir = dir; }

    @Override
    protected File getSuiteFolder() { return dir; }
  }
}
