/*
 * Carries out parsed commands against the platform package manager binder, which the single worker
 * instance fetches once from the service named "package". run parses the raw arguments, and
 * dispatchCommand picks a handler by exact operation name. Each handler checks its options and
 * data, calls the binder and reports through CommandResult on standard output, while usage text
 * goes to standard error. Install and uninstall wait on a latch until the package manager calls
 * back, so the process does not end before the outcome is printed. Kill works through reflection
 * on the activity manager.
 */
package qrom.component.root.impl;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.PackageUtils;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class CommandWorker {

	/**
	 * Created lazily by getInstance on the first call and reused afterwards.
	 */
	private static CommandWorker me = null;

	/**
	 * Package manager binder proxy shared by every handler, set once in the constructor.
	 */
	IPackageManager mPm = null;

	private CommandWorker() {
		mPm = IPackageManager.Stub
				.asInterface(ServiceManager.getService("package"));
	}

	public static CommandWorker getInstance() {
		if (me == null) {
			me = new CommandWorker();
		}

		return me;
	}
	/**
	 * Null or empty arguments print only the usage text, with no result line.
	 */
	public void run(String[] args) {
		if (args != null && args.length > 0) {
			CommandArgs cmdArgs = new CommandArgs(args);
			this.dispatchCommand(cmdArgs);
		} else {
			showUsage();
		}
	}
	/**
	 * The operation is null only when every token was empty. That case and any unknown name both
	 * print an error line followed by usage.
	 */
	private void dispatchCommand(CommandArgs cmdArgs) {
		if (cmdArgs.cmdOperation != null) {
			if ("test".equals(cmdArgs.cmdOperation))
				runTest(cmdArgs);
			else if ("exit".equals(cmdArgs.cmdOperation))
				runExit(cmdArgs);
			else if ("prefer".equals(cmdArgs.cmdOperation))
				runPrefer(cmdArgs);
			else if("install".equals(cmdArgs.cmdOperation))
				runInstall(cmdArgs);
			else if("uninstall".equals(cmdArgs.cmdOperation))
				runUninstall(cmdArgs);
			else if("kill".equals(cmdArgs.cmdOperation))
				runKill(cmdArgs);
			else {
				CommandResult.showCommandError(cmdArgs,
						"Unknown command operation");
				showUsage();
			}
		} else {
			CommandResult.showCommandError(cmdArgs, "Unknown command operation");
			showUsage();
		}
	}

	private int runTest(CommandArgs cmdArgs) {
		CommandResult.showCommandSucceed(cmdArgs);
		return 0;
	}

	private int runExit(CommandArgs cmdArgs) {
		// Success is printed before exiting because exit does not return.
		CommandResult.showCommandSucceed(cmdArgs);
		Runtime.getRuntime().exit(0);
		return 0;
	}

	/**
	 * Accepts exactly one option. -r clears the preferred activities of the package named by the
	 * first data value. -h sets the launcher and needs a package and an activity class name, as in
	 * prefer -h com.a com.a.Home. Any other shape prints an error and usage, and the method always
	 * returns 0.
	 */
	private int runPrefer(CommandArgs cmdArgs) {
		if (cmdArgs.cmdOptions != null && cmdArgs.cmdOptions.size() == 1) {
			String opt = cmdArgs.cmdOptions.get(0);
			if (opt.equals("-r")) {
				if (cmdArgs.cmdData != null && cmdArgs.cmdData.size() > 0) {
					String packageName = cmdArgs.cmdData.get(0);
					try {
						mPm.clearPackagePreferredActivities(packageName);
						CommandResult.showCommandSucceed(cmdArgs);
					} catch (Exception e) {
						CommandResult.showCommandError(cmdArgs,
								e.getMessage());
					}
				} else {
					CommandResult.showCommandError(cmdArgs,
							"Unknown prefer options");
					showUsage();
				}
			} else if (opt.equals("-h")) {
				if (cmdArgs.cmdData != null && cmdArgs.cmdData.size() >= 2) {
					try {
						// Finds every activity answering MAIN with the HOME and DEFAULT
						// categories, which are the launcher candidates.
						Intent queryIntent = PackageUtils.createIntent(
								Intent.ACTION_MAIN, new String[] {
										Intent.CATEGORY_HOME,
										Intent.CATEGORY_DEFAULT },
								null, null);

						ComponentName[] set = PackageUtils.queryComponents(mPm,
								queryIntent);

						if (set != null && set.length > 0) {
							// Preferences already held by each candidate package are cleared, so
							// they do not remain next to the one added below.
							for (ComponentName item : set) {
								mPm.clearPackagePreferredActivities(item.getPackageName());
							}
						}

						// The filter mirrors the query intent. set is passed as the group of
						// alternatives the choice is made among, and the chosen component is built
						// from the two data values.
						IntentFilter home = new IntentFilter(
								Intent.ACTION_MAIN);
						home.addCategory(Intent.CATEGORY_HOME);
						home.addCategory(Intent.CATEGORY_DEFAULT);

						// Platform levels from Jelly Bean MR1 on take a trailing user id, given
						// here as the owner, user 0.
						if(!VersionUtil.hasJellyBeanMr1()) {
							mPm.addPreferredActivity(home,
									IntentFilter.MATCH_CATEGORY_EMPTY, set,
									new ComponentName(cmdArgs.cmdData.get(0),
											cmdArgs.cmdData.get(1)));
						}
						else {
							mPm.addPreferredActivity(home,
									IntentFilter.MATCH_CATEGORY_EMPTY, set,
									new ComponentName(cmdArgs.cmdData.get(0),
											cmdArgs.cmdData.get(1)), UserHandle.USER_OWNER);
						}
						CommandResult.showCommandSucceed(cmdArgs);
					} catch (Exception e) {
						CommandResult.showCommandError(cmdArgs,
								e.getMessage());
					}
				} else {
					CommandResult.showCommandError(cmdArgs,
							"Unknown prefer options");
					showUsage();
				}
			} else {
				CommandResult.showCommandError(cmdArgs,
						"Unknown prefer options");
				showUsage();
			}
		} else {
			CommandResult.showCommandError(cmdArgs, "Unknown prefer options");
			showUsage();
		}
		return 0;
	}

	/**
	 * Options are OR-ed into installFlags; -r -f gives INSTALL_REPLACE_EXISTING |
	 * INSTALL_INTERNAL. An unrecognised option stops before any install call. Only the first data
	 * value is used, as a file path turned into a file URI.
	 */
	private void runInstall(final CommandArgs cmdArgs) {
		int installFlags = 0;

		if (cmdArgs.cmdOptions != null && cmdArgs.cmdOptions.size() > 0) {
			for (String opt : cmdArgs.cmdOptions) {
				if (opt.equals("-r")) {
					// Replace an existing package, keeping its data
					installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
				} else if (opt.equals("-s")) {
					// Override default -- directly install the thing on the
					// sdcard
					installFlags |= PackageManager.INSTALL_EXTERNAL;
				} else if (opt.equals("-f")) {
					// Override default -- directly install the thing on the
					// internal flash
					installFlags |= PackageManager.INSTALL_INTERNAL;
				} else {
					CommandResult.showCommandError(cmdArgs,
							"Unknown install options");
					showUsage();
					return;
				}
			}
		}

		if (cmdArgs.cmdData != null && cmdArgs.cmdData.size() > 0) {
			final String apkFilePath = cmdArgs.cmdData.get(0);
			if (apkFilePath != null) {
				final Uri apkURI = Uri.fromFile(new File(apkFilePath));
				// The observer's own packageInstalled is empty. The result arrives through the
				// Stub returned by asBinder, which prints the outcome and counts down done.
				final CountDownLatch done = new CountDownLatch(1);
				IPackageInstallObserver obs = new IPackageInstallObserver() {

					public void packageInstalled(String pkg, int status)
							throws RemoteException {
					}

					public IBinder asBinder() {
						// A new Stub is created on each asBinder call, and that binder is what the
						// package manager calls back on.
						return new IPackageInstallObserver.Stub() {

							@Override
							public void packageInstalled(String pkg, int status)
									throws RemoteException {
								if (status == PackageManager.INSTALL_SUCCEEDED) {
									CommandResult.showCommandSucceed(cmdArgs);
								} else {
									CommandResult.showCommandError(cmdArgs,
											"Install package : " + pkg);
								}
								// The latch is released after the line is printed, so the waiting
								// thread resumes only once the outcome is out.
								done.countDown();
							}
						};
					}
				};

				try {
					// Only a failed request shows up here; the install outcome arrives later
					// through the observer, and is waited for before the process ends.
					mPm.installPackage(apkURI, obs, installFlags, null);
					done.await();
				} catch (RemoteException | InterruptedException e) {
					// The exception's own message is used, and a null message prints as empty.
					CommandResult.showCommandError(cmdArgs, e.getMessage());
				}
			} else {
				CommandResult.showCommandError(cmdArgs,
						"Missing package file");
				showUsage();
			}
		} else {
			CommandResult.showCommandError(cmdArgs, "Missing install path");
			showUsage();
		}
	}

	/**
	 * -k is the only accepted option and sets DELETE_KEEP_DATA. Any other option prints an error
	 * naming it and stops. The first data value names the package to delete.
	 */
	private void runUninstall(final CommandArgs cmdArgs) {
		int unInstallFlags = 0;

		if (cmdArgs.cmdOptions != null && cmdArgs.cmdOptions.size() > 0) {
			for (String opt : cmdArgs.cmdOptions) {
				if (opt.equals("-k")) {
					unInstallFlags |= PackageManager.DELETE_KEEP_DATA;
				} else {
					CommandResult.showCommandError(cmdArgs,
							"Unknown uninstall option: " + opt);
					showUsage();
					return;
				}
			}
		}

		if (cmdArgs.cmdData != null && cmdArgs.cmdData.size() > 0) {
			String packageName = cmdArgs.cmdData.get(0);

			if (packageName == null) {
				CommandResult.showCommandError(cmdArgs,
						"Missing uninstall package name");
				showUsage();
			}

			final CountDownLatch done = new CountDownLatch(1);
			// Same pattern as install: the observer's own method is empty, and the Stub from
			// asBinder reports the status and releases the latch.
			IPackageDeleteObserver obs = new IPackageDeleteObserver() {

				public void packageDeleted(String pkg, int status)
						throws RemoteException {

				}

				public IBinder asBinder() {
					return new IPackageDeleteObserver.Stub() {

						@Override
						public void packageDeleted(String pkg, int status)
								throws RemoteException {
							if (status == PackageManager.DELETE_SUCCEEDED) {
								CommandResult.showCommandSucceed(cmdArgs);
							} else {
								CommandResult.showCommandError(cmdArgs,
										"Uninstall package : " + pkg);
							}
							done.countDown();
						}

					};
				}

			};

			try {
				// The outcome is printed from the Stub callback, where the status is compared with
				// DELETE_SUCCEEDED; it is waited for before the process ends.
				mPm.deletePackage(packageName, obs, unInstallFlags);
				done.await();
			} catch (RemoteException | InterruptedException e) {
				// The remote failure or interruption is reported with an "UnInstall package"
				// prefix.
				CommandResult.showCommandError(cmdArgs,
						"UnInstall package : " + e.getMessage());
			}
		} else {
			CommandResult.showCommandError(cmdArgs,
					"Missing uninstall package name");
			showUsage();
		}
	}

	private void runKill(CommandArgs cmdArgs) {
		// Needs at least one data value, the package name; any extra values are ignored.
		if (cmdArgs.cmdData == null || cmdArgs.cmdData.size() == 0) {
			CommandResult.showCommandError(cmdArgs, "Missing kill package name");
			showUsage();
			return;
		}

		String packageName = cmdArgs.cmdData.get(0);

		Object obj = null;

		try {
			// Reflection resolves the public static no-argument getDefault, which gives the
			// activity manager proxy.
			obj = PackageUtils.invokeStaticMethod(
					"android.app.ActivityManagerNative", "getDefault", null);
			if (obj != null) {
				// First tries forceStopPackage(String). Any exception, whether no such method or a
				// failure inside the call, leads to the retry with a user id below.
				PackageUtils.invokeMethod(obj, "forceStopPackage", new Object[] { packageName });
				CommandResult.showCommandSucceed(cmdArgs);
			}
		} catch (Exception e) {
			// Newer platforms take an extra user id argument
			try {
				if (obj != null) {
					// The boxed user id is matched as a primitive int, selecting
					// forceStopPackage(String, int) with user 0.
					PackageUtils.invokeMethod(obj, "forceStopPackage", new Object[] { packageName, UserHandle.USER_OWNER });
					CommandResult.showCommandSucceed(cmdArgs);
				}
			}
			catch(Exception e1) {
				// Reached only when the two-argument call fails too, and reports that call's
				// message.
				CommandResult.showCommandError(cmdArgs, e1.getMessage());
			}
		}
	}

	/**
	 * Usage goes to standard error so that standard output carries only the succeed and error
	 * lines.
	 */
	private void showUsage() {
		System.err.println("usage: command test");
		System.err.println("       command exit");
		System.err.println("       command prefer [-h] <PACKAGE> <ACTIVITY>");
		System.err.println("       command install [-r] [-t] [-s] [-f] <PATH>");
		System.err.println("       command uninstall [-k] <PACKAGE>");
		System.err.println("       command kill <PACKAGE>");
		System.err.println("");
		System.err.println("command prefer: set preferred activity to the system.  Options:");
		System.err.println("    -r: remove all preferred activity mappings from the system whose activities are implemented in the given <PACKAGE>");
		System.err.println("    -h: set preferred Launcher");
		System.err.println("");
		System.err.println("command install: installs <PACKAGE> to the system.  Options:");
		System.err.println("    -r: reinstall an exisiting app, keeping its data.");
		System.err.println("    -s: install package on sdcard.");
		System.err.println("    -f: install package on internal flash.");
		System.err.println("");
		System.err.println("command uninstall: removes <PACKAGE> from the system. Options:");
		System.err.println("    -k: keep the data and cache directories around after package removal.");
		System.err.println("");
		System.err.println("command kill: force stop everything associated with <PACKAGE>.");
		System.err.println("");
	}
}
