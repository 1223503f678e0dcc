/*
 * Tracks one view's group messages for stability and delivery. Atomic packets wait per sender in
 * unStableMsgMatrix, where stableMatrix[i][j] holds the highest serial of sender i known to be
 * received by member j. When row i's minimum rises, stableVector[i] advances and packets up to it
 * are dropped. Total-order packets wait in totalOrderedMsgList until every member's stableTOVector
 * entry reaches their sequence number. init must run before save, update or cleanup, because the
 * no-argument constructor leaves the arrays null; atomic_lock, total_lock and und_lock guard the
 * three groups of state.
 */
package oracle.ias.cache.group;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Message Buffer Class
 *
 * Data Structures and Methods for storing and processing messages.
 **/

class MessageBuffer {
	
	View 		curView;
	int 		index;
	int 		size;
	
	byte[]  und_lock = new byte[0];            // lock for unDeliverableMsgList
	Vector		unDeliverableMsgList;	   // Undeliverable message list
  
  byte[]  atomic_lock = new byte[0];         // atomic lock
	List[]  		unStableMsgMatrix;
	long[][] 	stableMatrix;
    long[] 		stableVector;

	long[] 		receiveVector;	
	Hashtable	deliveredVector;	

  /**
   * Being static, the last received total-order number and its lock are shared by every
   * MessageBuffer; the no-argument constructor resets it to -1.
   */
  static byte[] ton_lock = new byte[0];
	static long		receivedTONumber = -1;

  byte[]  total_lock = new byte[0];          // total ordering lock
	Vector		totalOrderedMsgList;	   // total order message list
	/**
	 * Holds the sequence number at the head of the total-order list, or -1 while none is saved;
	 * cleanup(long) returns early for any number below it.
	 */
	long      head;
	long[] 		stableTOVector;	
	Hashtable	to_deliveredVector;	
	/**
	 * save, update and cleanup set this flag, and only setUpdated clears it.
	 */
	boolean		updated;


	// doing nothing until a View is set

	MessageBuffer() {
		curView			= null;
		size 			  = 0;
		index 			= -1;
		updated			= false; 
		unDeliverableMsgList = new Vector();
		deliveredVector	= new Hashtable();
		totalOrderedMsgList = new Vector();
		to_deliveredVector	= new Hashtable();
		head		  = -1;
		receivedTONumber = -1;
	}

	MessageBuffer(View view) {
		curView			= view;
		size 			= view.size();
		index 		= view.getMembers().indexOf(Transport.getLocalAddress());
		updated		= false; 
		unDeliverableMsgList = new Vector();
		deliveredVector	= new Hashtable();
		totalOrderedMsgList = new Vector();
		to_deliveredVector	= new Hashtable();
		head		  = -1;
		init(view);
	}

	/**
	 * The diagonal of stableMatrix is Long.MAX_VALUE, so a sender's own column never lowers its
	 * row minimum. Delivered entries start at -1, meaning nothing has been delivered yet.
	 */
	void init(View view) {
		curView			= view;
		size 			= view.size();
		index 		= view.getMembers().indexOf(Transport.getLocalAddress());

		unStableMsgMatrix = new List[size];
		stableMatrix 	 = new long[size][size];
		stableVector	 = new long[size];
		receiveVector	 = new long[size];
		stableTOVector	 = new long[size];

		for(int i = 0; i < size; i++) {
			unStableMsgMatrix[i] = 
			Collections.synchronizedList(new LinkedList());
			for (int j = 0; j < size; j++)
			if (i!=j)
				stableMatrix[i][j] = 0;
			else
				stableMatrix[i][j] = Long.MAX_VALUE;
	
			stableVector[0] = 0;
			receiveVector[i] = 0;
			stableTOVector[i] = 0;
		}

		Enumeration e = view.getMembers().elements();
		while (e.hasMoreElements()) {
			Address addr = (Address) e.nextElement();
			deliveredVector.put(addr, new Long(-1));
			to_deliveredVector.put(addr, new Long(-1));
		}
	}
 
	void setView(View view) {
		init(view);
	}

	/**
	 * Copies only entries for current members; other members keep their values, and nothing
	 * happens before a view is set.
	 */
	void initDeliveredVector(Hashtable vector) {
		if (curView == null) return;
		Enumeration 	e = curView.getMembers().elements();
		while (e.hasMoreElements()) {
			Address addr = (Address) e.nextElement();
			if (vector.containsKey(addr))
				deliveredVector.put(addr, vector.get(addr));
		}
	}

	long getReceivedTONumber() {
		synchronized(ton_lock) {
			return receivedTONumber;
		}
	}

	void setReceivedTONumber(long receivedNumber) {
		synchronized(ton_lock) {
			receivedTONumber = receivedNumber;
		}
	}

	/**
	 * A total packet counts only if its sequence number exceeds the highest seen: with
	 * receivedTONumber 10, a packet numbered 8 changes nothing. Otherwise it becomes the new
	 * number, this member's stableTOVector entry and its sender's delivered serial.
	 */
	void delivered(Packet packet) {
		if (packet.isTotal()) {
			if (packet.getSequenceNumber() > getReceivedTONumber()) {
				setReceivedTONumber(packet.getSequenceNumber()); 

        synchronized(total_lock) {
					stableTOVector[index] = getReceivedTONumber();
        }
				deliveredVector.put(packet.getSourceAddress(), new Long(packet.getSerialNumber()));
			}
		} else if (packet.isAtomic()) {
			synchronized(atomic_lock) {
				deliveredVector.put(packet.getSourceAddress(), new Long(packet.getSerialNumber()));
			}
		} 
	}

	/**
	 * A total packet counts as delivered when its number is at most receivedTONumber (for example,
	 * 7 against 10), or else when its serial is at most its sender's to_deliveredVector entry;
	 * unknown numbers (-1) give false. For an atomic packet, the sender must be present in
	 * deliveredVector, because the stored value is unboxed.
	 */
	boolean hasDelivered(Packet packet) {
		boolean result = false;
     	if (Transport.isMyself(packet.getSourceAddress()) && !packet.isTotal())
			result = true;	
		else 
		if (packet.isTotal()) {
			if ((getReceivedTONumber() != -1) && (packet.getSequenceNumber() != -1)) {
        		if (packet.getSequenceNumber() <= getReceivedTONumber()) {
					result = true;
				} else {
          			Long from;
          			synchronized(total_lock) {
              			from = (Long)to_deliveredVector.get(packet.getSourceAddress());
            		}
					if (from != null) {
						if (packet.getSerialNumber() <= from.longValue()) {
							result = true;
						} else {
							result = false;
						}
					}
				}
			} else {
				result = false;
			}
		} else if (packet.isAtomic()) {
      		synchronized(atomic_lock) {
          		long from = ((Long)deliveredVector.get(packet.getSourceAddress())).longValue();
          		if (from == -1) {
					result = false; 
          } else if (packet.getSerialNumber() > from) {
					result = false;
				} else {
					result = true;
				}
      		}
		}
		return result;
	}

	/**
	 * Like the other getters, this returns the live structure; the lock covers only fetching the
	 * reference.
	 */
	Hashtable getDeliveredVector() {
    	synchronized(atomic_lock) {
			return deliveredVector;
    	}
	}

	/**
	 * Removes the first packet with the same serial and source, appends the new one at the end,
	 * and resets head to the number of the packet now first in the list.
	 */
	void replace(Packet packet) {
		Packet pkt = null;
		synchronized(total_lock) {
			ListIterator   itr = totalOrderedMsgList.listIterator();
			while (itr.hasNext()) {
				pkt = (Packet) itr.next();
				if ((pkt.getSerialNumber() == packet.getSerialNumber()) && (pkt.source.equals(packet.source))){
					itr.remove();
					break;
				}
			}
			totalOrderedMsgList.add(packet);
			head   = ((Packet)totalOrderedMsgList.firstElement()).getSequenceNumber();
		}
	}

	/**
	 * Views of fewer than three members keep nothing and leave updated untouched. For any
	 * non-total packet, this member's receipt goes into the sender's row under its system-view
	 * index, and the sender's receive array is merged as that sender's column.
	 */
	void save(Packet packet) throws InterruptedException {
		if (size < 3) {
			return;
		} else if (packet.isTotal()) {
      		synchronized(total_lock) {
      			totalOrderedMsgList.add(packet);
				if (head == -1)
					head   = packet.getSequenceNumber();
      		}
			update(packet);
		} else { 
      		synchronized(atomic_lock) {
      			unStableMsgMatrix[packet.getSenderIndex()].add(packet);
      		}

  			if (!(packet.isTotal() && 
				Transport.isMyself(packet.getSourceAddress()))) {
  
      			// The read lock is held only while fetching the system view info.
      			GroupManager.getCurrentViewInfoRWLock 
					(GroupManager.SYSTEM_GROUP).acquireReadLock();
  
      			ViewInfo systemView = GroupManager.getCurrentViewInfo 
					(GroupManager.SYSTEM_GROUP);
  
				GroupManager.getCurrentViewInfoRWLock 
					(GroupManager.SYSTEM_GROUP).releaseReadLock();
  
      			synchronized(atomic_lock) {
					stableMatrix[packet.getSenderIndex()][systemView.getMyIndex()] 
						= packet.getSerialNumber();
					receiveVector[packet.getSenderIndex()] = packet.getSerialNumber();
      			}

      			update(packet.getReceiveArray(), packet.getSenderIndex());
			}
		}
		updated = true;
	}

	void hold(Packet packet) {
      	synchronized (und_lock) {
				if (!unDeliverableMsgList.contains(packet))
					unDeliverableMsgList.add(packet);
      	}
	} 
	
	// collects the unstable messages of all senders

	ListIterator getUnstableMsgs() {
		// Builds a fresh list with sender 0's packets first, so callers can iterate over it
		// without holding the per-sender lists.
		List list = new LinkedList();

		for(int i = 0; i < size; i++)
			list.addAll(unStableMsgMatrix[i]);
		return(list.listIterator());
	} 

	Vector getUnDeliverableMsgs() {
		return unDeliverableMsgList;
	} 

	Vector getUnDeliverableMsgList() {
		// Unlike getUnDeliverableMsgs, which returns the live vector, this builds a separate
		// vector of MsgInfo summaries.
		Vector result = null;
    	synchronized(und_lock) {
			if (unDeliverableMsgList != null) {
				result = new Vector();
				for (Enumeration e = unDeliverableMsgList.elements(); 
					e.hasMoreElements(); ) {
					Packet packet = (Packet) e.nextElement();
					result.add(new MsgInfo(packet.getVid(), packet.getSenderIndex(), packet.getSerialNumber()));
				}
			}
    	}
		return result;
	}

	/**
	 * For each sender whose fromArray value exceeds stableVector, the stable value and that
	 * sender's row are raised to it, and packets up to it are dropped. For example,
	 * stableVector[1]=5 with fromArray[1]=8 removes serials 6 to 8. An array of the wrong length
	 * is ignored.
	 */
	void cleanup(long[] fromArray) {
		if ((fromArray == null) || (fromArray.length != size))
			return;
    synchronized(atomic_lock) {
			for (int i = 0; i < size; i++) {
				if ((stableVector[i] - fromArray[i]) < 0) {
					stableVector[i] = fromArray[i];

					for (int j = 0; j < size; j++)
						if (stableMatrix[i][j] < fromArray[i])
							stableMatrix[i][j] = fromArray[i];

					for (ListIterator itr = unStableMsgMatrix[i].listIterator(); itr.hasNext(); ) {
						Packet pkt = (Packet ) itr.next();
						if ( fromArray[i] >= pkt.getSerialNumber()) {
							itr.remove();
						}
					}
					updated = true;
				} 
			}
		} 
	} 

	/**
	 * Removes every packet numbered at most uploadSeqNo, and head ends as the number of the last
	 * one removed. update(Packet) calls this while already holding total_lock, which works because
	 * monitors are reentrant.
	 */
	void cleanup(long uploadSeqNo) {
      synchronized(total_lock) {
			if (uploadSeqNo < head) return;
			Packet pkt;
			ListIterator  itr  = totalOrderedMsgList.listIterator();
			while (itr.hasNext()) {
				pkt = (Packet) itr.next();
				if (pkt.getSequenceNumber() <= uploadSeqNo) {
					itr.remove();
					head   = pkt.getSequenceNumber();
				} 
			}
      }
	}

	/**
	 * Stores the sender's receive array as column fromIndex, then recomputes each row's minimum.
	 * For example, row [MAX, 4, 6] with stableVector 2 prunes serials 3 and 4, and stableVector
	 * becomes 4.
	 */
	void update(long[] array, int fromIndex) {
			long min = Long.MAX_VALUE;

        synchronized(atomic_lock) {
		if ((array == null) || (array.length != size))
			return;
		if (((fromIndex < 0) || (fromIndex >= size)) && GroupCommunication.shouldLog (6))
			GroupCommunication.log ("Internal: receiverIndex out of bound, receiverIndex=" + fromIndex);
		for (int i = 0; i < size; i++) {
			if (i != fromIndex) {
				stableMatrix[i][fromIndex] = array[i];
			} else {
				stableMatrix[i][i] = Long.MAX_VALUE;
			}

			min = Long.MAX_VALUE;
			for (int j = 0; j < size; j++)
				if (stableMatrix[i][j] < min)
					min = stableMatrix[i][j];

			if (min > stableVector[i]) {
				//prune the unstable message list
				for (ListIterator itr = unStableMsgMatrix[i].listIterator(); itr.hasNext(); )
					if (min >= ((Packet)itr.next()).getSerialNumber())
						itr.remove();
				stableVector[i]	 = min;
			}
		}
		}
	        updated = true;
	}

	/**
	 * Packets from another view, or carrying -1, are skipped. Otherwise the sender's number is
	 * recorded and the minimum over all members decides pruning: stableTOVector [12, 9, 15] with
	 * head 7 calls cleanup(9).
	 */
	void update(Packet packet)  {
		if (curView == null) return;
        	synchronized(total_lock) {
				if (packet.getVid() != curView.getVid()) return;
				if (packet.getReceivedTONumber() != -1) {
					stableTOVector[packet.getSenderIndex()] = packet.getReceivedTONumber();
         			long min = Long.MAX_VALUE;
	    			for (int i = 0; i < size; i++) {
						if (min > stableTOVector[i])
							min = stableTOVector[i];
					}
					if (min >= head) cleanup(min);
				}
        	}
		updated = true;
		return;
	}

	List[]	getUnStableMsgMatrix() {
                synchronized(atomic_lock) {
			return unStableMsgMatrix;
                }
	}

	long[] getStableVector() {
                synchronized(atomic_lock) {
			return stableVector;
                }
	}

	long[] getReceiveVector() {
                synchronized(atomic_lock) {
			return receiveVector;
                }
	}

	Vector getTotalOrderedMsgList() {
		return totalOrderedMsgList;
	}
	 
	//need to lock all the matrix
	//Debug Code Start Here!!!
	synchronized public void dump() {
		// Any exception during logging is swallowed, and the closing banner is still logged. The
		// matrices are read without atomic_lock or total_lock.
		try { 
			StringBuffer 	strBuf = new StringBuffer();

			strBuf.append("\n");
			strBuf.append("=== Message Buffer Dump: " + this);
			strBuf.append(" ===" + "\n"); 
	
			strBuf.append("Dump Stable Matrix:" + "\n");
			for (int i=0; i< size; i++) {
				for (int j=0; j< size; j++) {
					strBuf.append(" " + String.valueOf(stableMatrix[i][j]));
				}
				strBuf.append("\n");
			}
			GroupCommunication.log(strBuf.toString());
	
			strBuf = new StringBuffer();
			for (int i=0; i< size; i++)
				strBuf.append(" " + String.valueOf(stableVector[i]));
			GroupCommunication.log("\n");		
			GroupCommunication.log("stableVector:" + "\n" + strBuf.toString());
			strBuf = new StringBuffer();
			for (int i=0; i< size; i++)
				strBuf.append(" " + String.valueOf(receiveVector[i]));
			GroupCommunication.log("\n");		
			GroupCommunication.log("receiveVector:" + "\n" + strBuf.toString());
			strBuf = new StringBuffer();
			for (Enumeration e = unDeliverableMsgList.elements(); e.hasMoreElements(); )
				strBuf.append(" " + String.valueOf(
				((Packet)e.nextElement()).getSerialNumber()));
			GroupCommunication.log("\n");	
			GroupCommunication.log("unDeliverableMsgList:" + strBuf.toString());
			GroupCommunication.log("\n");	
			GroupCommunication.log("unStableMsgMatrix:");
			for (int i=0; i< size; i++) {
				GroupCommunication.log ("       Sender=" + i);
				strBuf = new StringBuffer();
				for (ListIterator itr = unStableMsgMatrix[i].listIterator(); itr.hasNext(); ) {
					strBuf.append(" "+ String.valueOf(((Packet)itr.next()).getSerialNumber()));
				}
				GroupCommunication.log(strBuf.toString() + "\n");
			}
			GroupCommunication.log(" receivedTONumber=" + getReceivedTONumber());
			GroupCommunication.log("\n");	
			GroupCommunication.log("totalOrderedMsgList:");
			strBuf = new StringBuffer();
			for (int i=0; i< totalOrderedMsgList.size(); i++) {
				strBuf.append(" "+ String.valueOf(
				((Packet)totalOrderedMsgList.elementAt(i)).getSequenceNumber()));
			}
			GroupCommunication.log(strBuf.toString());	
			GroupCommunication.log("head=" + head);
			strBuf = new StringBuffer();
			for (int i=0; i< size; i++) {
				strBuf.append(" " + String.valueOf(stableTOVector[i]));
			}
			GroupCommunication.log("stableTOVector:" + strBuf.toString());	
		} catch (Exception e) {
			// a failing dump is ignored
		} finally {
			GroupCommunication.log("\n");	
			GroupCommunication.log("=== End Message Buffer Dump: "+this+ " ===");
		}
	}
	//Debug Code End Here!!!

  public boolean updated() {
		return updated;
  }

  public void setUpdated(boolean updated) {
		this.updated = updated;
  }

  /**
   * Returns false when another member's entry exceeds receiveVector, meaning a message is missing
   * here. The own index is skipped, and null or mismatched arrays count as true. For example,
   * [3,5,2] against [3,4,2] fails at index 1.
   */
  public boolean hasReceivedAll(long[] receiveArray) {
		boolean result=true;

		if (receiveArray == null) {
				result =true;
		} else {
      synchronized(atomic_lock) {
				if (receiveArray.length != receiveVector.length) {
					result = true;
				} else {
					for (int  i=0; i<receiveArray.length; i++) {
						if (receiveArray[i] > receiveVector[i] &&  i != index) {
							result = false; 
							break;
						}
					}
				}
      }
		}
		return result;
  }
}
