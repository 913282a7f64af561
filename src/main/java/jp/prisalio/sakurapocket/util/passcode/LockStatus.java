/*
 * Two-state lock flag whose toString returns the stored label; isLocked is true only for LOCKED.
 */
package jp.prisalio.sakurapocket.util.passcode;

public enum LockStatus {
	UNLOCKED("UNLOCKED"), LOCKED("LOCKED");
	
    private final String name;       

    private LockStatus(final String text) {
        this.name = text;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public boolean isLocked(){
   		return this.equals(LockStatus.LOCKED);
    }
}
