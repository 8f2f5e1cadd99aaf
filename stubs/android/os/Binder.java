package android.os;

import java.io.FileDescriptor;

/**
 * Stand-in for the Android 4.x device's binder: this machine has no binder driver, so this is a
 * plain in-process binder. The interface attached with attachInterface is what queryLocalInterface
 * answers, so a Stub's asInterface hands the caller the object itself; transact goes straight to
 * onTransact, and the other members give plain answers.
 */
public class Binder implements IBinder {

	private IInterface mOwner;
	private String mDescriptor;

	public void attachInterface(IInterface owner, String descriptor)
	{
		mOwner = owner;
		mDescriptor = descriptor;
	}

	public String getInterfaceDescriptor()
	{
		return mDescriptor;
	}

	public boolean pingBinder()
	{
		return true;
	}

	public boolean isBinderAlive()
	{
		return true;
	}

	public IInterface queryLocalInterface(String descriptor)
	{
		return mDescriptor != null && mDescriptor.equals(descriptor) ? mOwner : null;
	}

	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		// Answers false for every code, unlike Android's Binder, which itself handles interface
		// and dump transactions.
		return false;
	}

	public final boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		return onTransact(code, data, reply, flags);
	}

	public void dump(FileDescriptor fd, String[] args)
	{
	}

	public void dumpAsync(FileDescriptor fd, String[] args)
	{
	}

	public void linkToDeath(DeathRecipient recipient, int flags)
	{
	}

	public boolean unlinkToDeath(DeathRecipient recipient, int flags)
	{
		return true;
	}
}
