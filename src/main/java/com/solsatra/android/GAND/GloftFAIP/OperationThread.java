/*
 * Worker thread that ProfileManager.startAsync creates to run one profile operation off the
 * caller's thread. It takes the operation from the static ProfileManager.opCode, which startAsync
 * sets before start. It calls the matching ProfileManager method with args, where args[0] holds
 * the code and later slots hold the data, and stores the return value in ProfileManager.result. It
 * then clears busy and sets finished so that callers polling the flags can read the result.
 */
package com.solsatra.android.GAND.GloftFAIP;

class OperationThread extends Thread
{
    private final ProfileManager owner;
    Object[]                  args;

    OperationThread(ProfileManager parent, Object[] args)
    {
        owner = parent;
        this.args = args;
    }

    /**
     * Clearing busy lets startAsync accept the next operation; startAsync clears finished again.
     */
    private void markEnded()
    {
        ProfileManager.busy = false;
        ProfileManager.finished = true;
        GLLib.debugLog("oss: thread ended");
    }

    @Override
    public void run()
    {
        switch (ProfileManager.opCode)
        {
            case 0://create profile
                ProfileManager.result = owner.createProfile((String)args[1]);
                break;
            case 1://refresh profile
                ProfileManager.result = owner.refreshProfile();
                break;
            case 2://deletect
                ProfileManager.result = owner.deleteCTProfile();
                break;
            case 3://delete
                ProfileManager.result = owner.deleteProfile();
                break;
            case 4://push
                ProfileManager.result = owner.pushProfile((JsonData)args[1], (String)args[2]);
                break;
            case 5://merge
                ProfileManager.result = owner.mergeProfile((JsonData)args[1], (String)args[2]);
                break;
            case 6://setfield
                ProfileManager.result = owner.setProfileField((JsonData)args[1], (String)args[2]);
                break;
            // An unknown code leaves result untouched but still ends the operation.
            default:
                break;
        }

        markEnded();
    }
}
