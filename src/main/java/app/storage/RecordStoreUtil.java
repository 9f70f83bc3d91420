package app.storage;

import javax.microedition.rms.RecordStore;

/**
 * Holds at most one open record store, shared by every caller through this static field.
 */
public final class RecordStoreUtil 
{
    private static RecordStore recordStore;

    public static void openStore(String name, int itemNum, byte [][] items)
    {
        try 
        {
            // Opens only when no store is held or the held store has a different name, which is
            // closed first. itemNum and items are not read here.
            if ((null == recordStore || !recordStore.getName().equals(name)))
            {
            	closeStore();
            	recordStore = RecordStore.openRecordStore(name, true);
            	// a new store is filled with 36 empty records
            	if (recordStore.getNumRecords() == 0) {
            		byte[] bs = {0, 0};
    				for (int i = 0; i < 36; i++)
    					recordStore.addRecord(bs, 0, bs.length);
            	}
            }
		}
        catch (Exception err) 
        {
            err.printStackTrace();
		}
    }

    public static void closeStore() {
        if (recordStore != null) 
        {
            try
            {
                recordStore.closeRecordStore();
                // Clearing the reference lets the next openStore call reopen by name.
                recordStore = null;
                System.gc();
            }
            catch (Exception err) 
            {
                err.printStackTrace();
            }
        }
    }


    /**
     * index is a record ID, and IDs start at 1. A store pre-filled with 36 records accepts IDs 1
     * to 36.
     */
    public static void saveRecord(byte[] data, int index)
    {
        try 
        {
            if (null == recordStore) return;
            // overwrite the record, or add the first one to an empty store
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(index, data, 0, data.length);
            }
            else 
            {
                recordStore.addRecord(data, 0, data.length);
            }

        }
        catch (Exception err) 
        {
            err.printStackTrace();	
        }
    }



    /**
     * Returns null when no store is open, the store is empty, or the read throws.
     */
    public static byte[] loadRecord(int recordId) 
    {
        byte[] data = null;
        try
        {
            if (null == recordStore) 
            {
                return data;
            }
            if (recordStore.getNumRecords() > 0)
            {
                data = recordStore.getRecord(recordId);
            }
        }
        catch (Exception err) 
        {
            err.printStackTrace();	
        }
        return data;
    }

}
