/*
 * Wraps one MIDP RecordStore: it opens a store by name, appends strings as records, reads one back
 * as a string, and closes or deletes the store. Every failure is swallowed.
 */
import javax.microedition.rms.RecordStore;

public 
class 
RecordStoreHelper
{
	private RecordStore store=null;
	
	public RecordStoreHelper()
	{
	}
	
	/**
   *  Open store
   *  @return success
   */
	public 
	boolean 
	open(String name,boolean isOnDemand)
	{
	  try
		{
			store=RecordStore.openRecordStore(name,isOnDemand);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	  
	/**
   *  Close store
   */
	public
	void
	close()
	{
	  try
		{
				store.closeRecordStore();
	  }
		catch (Exception ex)
		{
		}
	}
	  
	/**
   *  Delete store
   */
	public
	void
	delete(String name)
	{
		if(RecordStore.listRecordStores()!=null)
		{
	  try
		{
			RecordStore.deleteRecordStore(name);
    }
		catch (Exception exDel)
	  {
    }
		}
	}
	
	/**
	 * Records are added in order, and the first failure skips the rest.
	 */
	public void writeRecords(String[] values){
		byte[] temp;
		try{
			for(int i=0;i<values.length;i++){
				temp=values[i].getBytes();
				store.addRecord(temp,0,temp.length);
			}
		}catch(Exception exWrite){ }
	}
	
	/**
	 * Record ids start at 1. Ids of 0 or less, failures and records over 100 bytes all give "0".
	 */
	public String readRecord(int index){
		String content="0";
		try{
			byte[] data;
			data=new byte[100];
			if(index<=0)
				return "0";
			int size=store.getRecord(index,data,0);
			content=new String(data,0,size);
		}catch(Exception ex){ }
		return content;
	}
}
