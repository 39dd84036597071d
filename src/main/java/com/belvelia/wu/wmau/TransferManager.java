/*
 * Process-wide registry of PTP object handles already transferred, keeping a copy of each handle's
 * ObjectInfoDataset. Both maps are keyed by handle and cleared separately or together.
 */
package com.belvelia.wu.wmau;

import java.util.HashMap;

import com.belvelia.wu.wmau.PtpInterface.ObjectInfoDataset;

public class TransferManager {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * access.
     */
    private static TransferManager manager = new TransferManager();

    /**
     * Used as a set: the value stored is always true, and lookups only test whether the key is
     * present.
     */
    private HashMap< Integer, Boolean > transferedObjectHandles;
    private HashMap< Integer, ObjectInfoDataset > transferedObjectInfos;

    private TransferManager() {
        transferedObjectHandles = new HashMap< Integer, Boolean >();
        transferedObjectInfos = new HashMap< Integer, ObjectInfoDataset >();
    }

    public static TransferManager getInstance() {
        return manager;
    }

    public void clearTransferedInfo(){
        clearTransferedObjecthandles();
        clearTransferedObjectInfos();
    }
    public void clearTransferedObjecthandles() {
        transferedObjectHandles.clear();
    }

    public void putTransferedObjectHandle( int objectHandle ) {
        transferedObjectHandles.put( objectHandle, true );
    }

    public boolean isTransferedObjectHandle( int objectHandle ) {
        return transferedObjectHandles.containsKey( objectHandle );
    }

    public void clearTransferedObjectInfos() {
        transferedObjectInfos.clear();
    }
    public void putTransferedObjectInfo( int objectHandle, ObjectInfoDataset objectInfo ) {
        // A clone is stored instead of the caller's object.
        ObjectInfoDataset clone = objectInfo.clone();
        transferedObjectInfos.put( objectHandle, clone );
    }
    public ObjectInfoDataset getTransferedObjectInfo(int objectHandle) {
        // An unknown handle returns null.
        if( transferedObjectInfos.containsKey( objectHandle ) ) {
            return transferedObjectInfos.get( objectHandle );
        } else {
            return null;
        }
    }
}
