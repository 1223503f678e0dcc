/*
 * Tracks the outcome of one request sent to other cache nodes, shared under its own lock by reply
 * handlers and one waiting thread. Handlers record replies, clear the sender's bit in the
 * participants map, and wake the waiter once all bits are clear, one reply arrives in single-reply
 * mode, a search completes, or a failure status is set. waitFor blocks until one of those holds,
 * throwing on FAILED, INVALID or timeout. version is a generation counter: free() bumps it and
 * clears all state so the object can be reused, and any reply carrying an older version is
 * ignored.
 */
package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

class Response
{
	/**
	 * Status codes; once FAILED or INVALID is set, OK and LOCKWAITER replies do not replace it.
	 */
	static final int UNKNOWN	= 0;
	static final int OK	        = 1;
	static final int FAILED         = 2;
	static final int WAITING        = 3;
	static final int NOTOWNER	= 4;
	static final int REJECTED	= 5;
	static final int INVALID	= 6;
	static final int LOCKWAITER     = 7; 
	/**
	 * Generation of this object; every reply handler compares its version number with it and drops
	 * mismatches.
	 */
	int version;
	int id;
	int viewId;		// viewId at which it was sent
	BitMap participants;
	Object retObj;
	int status;
	boolean singleReply;
	boolean replyReceived;
	boolean searchComplete;
	Response next;
	byte[] exception;
	String cacheName;
	String qual;
	boolean isList;
	boolean isDisk;
	public Response(int id) {
		version = 0;
		this.id = id;
		viewId = 0;
		next = null;
		retObj = null;
		singleReply = false;
		replyReceived = false;
		searchComplete = false;
		status = UNKNOWN;
		participants = null;
		exception = null;
		cacheName = null;
		qual = null;
		isList = false;
		isDisk = false;
	}
	/**
	 * Returns false only when several replies are expected but no participants map has been set
	 * yet. A FAILED reply always replaces status and exception. Example: participants {1,2}; a
	 * reply from 1 clears bit 1, a reply from 2 leaves zero, so status becomes OK and the waiter
	 * wakes.
	 */
	synchronized boolean recordResponse(int pnum, int sts, int vNum, byte[] exp, String pCacheName, String pQual) {
		// ignore if it is for an earlier version of this response
		if (vNum != version)
			return true;
		replyReceived = true;
		if ((status == UNKNOWN) || (sts == FAILED)) {
			status = sts;
			exception = exp;
			cacheName = pCacheName;
			qual = pQual;
		}
		if (singleReply || (sts == FAILED)) {
			wakeup();
			return true;
		}
		if (participants == null)
			return false;
		participants.clearBit(pnum);
		if (participants.isZero()) {
			status = OK;
			wakeup();
		}
		return true;
	}
	/**
	 * A plain reply flag only marks replyReceived. Otherwise FAILED or INVALID always win, OK or
	 * LOCKWAITER apply unless already failed, and any of those four ends the search.
	 */
	synchronized boolean awaitOwnership(int pnum, boolean reply, int vNum, int sts) {
		if (version != vNum) {
			return true;
		}
		if (reply) {
			replyReceived = true;
			return true;
		}
		if ((sts == FAILED) || (sts == INVALID)) {
			status = sts;
		}
		else if ((sts == OK) || (sts == LOCKWAITER)) {
			if (!((status == FAILED) || (status == INVALID))) {
				status = sts;
			}
		}

		if ((status == OK) || (status == FAILED) || (status == INVALID) || 
		    (status == LOCKWAITER)) {
			searchComplete = true;
			wakeup();
			return true;
		}
		if (participants == null) {
			return false;
		}
		participants.clearBit(pnum);
		if (participants.isZero()) {
			status = OK;
			wakeup();
		}
		return true;
	}
	synchronized void saveSearch(long vNum, Object ret) {
		// disk objects are passed as file names that must be cleaned up
		if (vNum != version) {
			// For the two object types checked, updateObj holds a file path, which is deleted when
			// the result is stale.
			if ((((UpdateMessage)ret).objectType == 33554432L) || (((UpdateMessage)ret).objectType == 4096L)) {
				new File((String)((UpdateMessage)ret).updateObj).delete();
			}

			return;
		}
		if ((((UpdateMessage)ret).objectType == 33554432L) || (((UpdateMessage)ret).objectType == 4096L)) {
			isDisk = true;
		}
		retObj = ret;
		searchComplete = true;
		wakeup();
	}
	/**
	 * Collects list results into a Vector held in retObj; unlike saveSearch it wakes no one.
	 */
	synchronized void saveSearchList(long vNum, int fromPnum, Object ret, int objectType) {
		if (vNum != version) {
			if ((objectType == 33554432L) || (objectType == 4096L)) {
				new File((String)ret).delete();
			}
			return;
		}
		if ((objectType == 33554432L) || (objectType == 4096L)) {
			isDisk = true;
		}
		isList = true;
		Vector resLine = (Vector)retObj;
		if (null == resLine) {	
			resLine = new Vector();
			retObj = resLine;
		}
		resLine.addElement(ret);
	}
	/**
	 * A map sent for an older version is discarded.
	 */
	synchronized void setParticipants(long pid, BitMap pmap, int pViewId) {
		if (pid != version)
			return;
		participants = pmap;
		viewId = pViewId;
	}
	/**
	 * Applies only for a newer view on a non-failed response; intersecting with pmap drops
	 * participants not in that view, and an empty result counts as success.
	 */
	synchronized void resetPmap(BitMap pmap, int pViewId)
	{
		if ((pViewId > viewId) && (status != FAILED)&&(status != INVALID)) {
			participants.andMap(pmap);
			if (participants.isZero()) {
				status = OK;
				wakeup();
			}
		}
	}
	/**
	 * Wakes the waiter only for statuses that end the wait early; other statuses just overwrite.
	 */
	synchronized void setStatus(int sts) {
		status = sts;
		if ((status == FAILED) || (status == REJECTED) || (status == INVALID)
			|| (status == LOCKWAITER)) {
			wakeup();
			return;
		}
	}
	synchronized void waitFor(int timeout) throws ResponseFailedException,
			InvalidObjectException, TimeoutException, InterruptedException {
		// A negative timeout means a near-unlimited wait whose remaining time is never recomputed.
		long endTime = System.currentTimeMillis()+timeout;
		long timeLeft = timeout;
		/* if timeout <0, wait practically without limit */
		if (timeout < 0) timeLeft = 999999999;

		// Conditions are rechecked after every wait because wait may return on a timeout or an
		// early wakeup.
		for (;;) {
			if (status == FAILED) {
				Exception e;
				if ((e = getException()) == null)
					throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
				throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL, e);
			} else if (status == INVALID)
				throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
			if (((participants.isZero()) ||
			    ((singleReply) && (replyReceived)))
			    || searchComplete) {
				return;
			}
			if(timeLeft <= 0) {
			    if(CacheInternal.logger.shouldLog(15))
				CacheInternal.logger.log(toString());
			    throw new TimeoutException();
			}
			wait(timeLeft);
			// Remaining time comes from the fixed deadline, e.g. timeout 1000 and a wakeup after
			// 300 ms leave 700.
			if (timeout >= 0) timeLeft = endTime-System.currentTimeMillis();
		}
	}
	synchronized void wakeup() {
		// notify wakes a single thread waiting on this object.
		notify();
	}
	/**
	 * Deserializes the remote exception bytes using qual; a failure is logged and null returned,
	 * so waitFor throws without a detail.
	 */
	Exception getException() {
		Exception exp = null;
		if (exception == null) return null;
		try {
			ByteArrayInputStream inpBuf = 
			    new ByteArrayInputStream(exception);
			CacheObjectInputStream inp = new CacheObjectInputStream(inpBuf, qual);
			exp = (Exception) inp.readObject();
		}
		catch(Exception e) {
		    if(CacheInternal.logger.shouldLog(6)) 
		    CacheInternal.logger.log(CacheInternal.EXP_RESPFAIL, e);
		}
		return exp;
	}
	/**
	 * Bumping version first makes late replies for the finished request be ignored; disk results
	 * are then deleted as file paths, one per list entry or the single updateObj.
	 */
	synchronized void free() {
		version++;
		if (isDisk) {
			if (isList) {
				Object[] resMsgs = ((Vector) retObj).toArray();
				for (int i = 0; i < resMsgs.length; i++)
					new File((String) resMsgs[i]).delete();
			} else {
				if (retObj != null)
					new File((String) ((UpdateMessage) retObj).updateObj)
							.delete();
				
			}
		}

		participants = null;
		retObj = null;
		singleReply = false;
		replyReceived = false;
		searchComplete = false;
		status = UNKNOWN;
		exception = null;
		cacheName = null;
		qual = null;
		isList = false;
		isDisk = false;
	}
	public String toString() 
	{
	    return (toString(true));
	}
	/**
	 * With lessInfo set only the core counters and flags are printed; toString() uses that form.
	 */
	public String toString(boolean lessInfo) {
		StringBuffer buf = new StringBuffer();
		buf.append("version=");
		buf.append(version);
		buf.append(", id=");
		buf.append(id);
		buf.append(", viewId=");
		buf.append(viewId);
		buf.append(", participants=");
		buf.append(participants);
		buf.append(", status=");
		buf.append(status);
		buf.append(", singleReply=");
		buf.append(singleReply);
		buf.append(", replyReceived=");
		buf.append(replyReceived);
		buf.append(" searchComplete=");
		buf.append(searchComplete);
		if (!lessInfo) {
		    buf.append(", exception=");
		    buf.append(exception);
		    buf.append(", cacheName=");
		    buf.append(cacheName);
		    buf.append(", qual=");
		    buf.append(qual);
		    buf.append(", isList=");
		    buf.append(isList);
		    buf.append(", isDisk=");
		    buf.append(isDisk);
		    buf.append(", retObj=");
		    buf.append(retObj);
		    buf.append("\nnext=");
		    buf.append(next);
		}
		return buf.toString();
	}
}
