/*
 * Works through the pending instructions held in DeviceDBAdapter.gat_instHash, polling once per
 * second until the map is empty. While SecuRemote.GW_thread is false, it picks the first key whose
 * value is not "0" as SecuRemote.pendingInstid and sends it through SecuRemote.online. It then
 * sets the flag, and later passes resend that same id. On exit it clears the flag and the
 * OnlineComm counters.
 */
package com.pelmeren.securemote;

import android.os.AsyncTask;

import java.util.Enumeration;

class PendingInstructionTask extends AsyncTask<String, Integer, Boolean> {

	protected Boolean doInBackground(String... n) {
		try {
			while (DeviceDBAdapter.gat_instHash.size() > 0) {
				try {
					Thread.sleep(1000);
					if (DeviceDBAdapter.gat_instHash.isEmpty())
						break;
					// When the flag is false, nothing has been sent yet, so an instruction is only
					// chosen if getcountGW reports at least one device.
					if (!SecuRemote.GW_thread) {
						int devicecount = 0;
						try {
							devicecount = DeviceDBAdapter.getcountGW();
						} catch (Exception e) {
							SecuRemote
									.LOG("Error getting instruction from database "
											+ e.getMessage());
						}
						if (devicecount > 0) {

							// pick the first pending instruction
							Enumeration<?> e = DeviceDBAdapter.gat_instHash.keys();

							while (e.hasMoreElements()) {
								Object key = e.nextElement();

								Object obj = DeviceDBAdapter.gat_instHash.get(key);
								// Entries whose value is "0" are dropped from the map as they are
								// met, so the loop can end once only those remain.
								if(!String.valueOf(obj).equalsIgnoreCase("0")){
									SecuRemote.pendingInstid = String.valueOf(key).trim();
									
									break;
								}
								else{
									DeviceDBAdapter.gat_instHash.remove(key);
								}

						
							}

							if (SecuRemote.pendingInstid == null || SecuRemote.pendingInstid.equalsIgnoreCase("")) {
								continue;
							} else {
								// Setting the flag first sends every later pass to the else
								// branch, which repeats the request each second.
								SecuRemote.GW_thread = true;
								SecuRemote.online.isOnlinependingReq(SecuRemote.pendingInstid);
							}

						} else {
							continue;
						}

					} else {
						if (SecuRemote.pendingInstid == null || SecuRemote.pendingInstid.equalsIgnoreCase(""))
							continue;
						else {
							SecuRemote.online.isOnlinependingReq(SecuRemote.pendingInstid);
						}
					}

				} catch (InterruptedException e) {
					SecuRemote.LOG("ERROR1"+e.getMessage());
					// Restores the interrupt flag and leaves the loop, so the cleanup below still
					// runs.
					Thread.currentThread().interrupt();
					break;
				}
			}
		} catch (Exception e) {
			SecuRemote.LOG("ERROR2"+e.getMessage());
		}
		
		// Runs on every exit path, so a later task can start choosing again.
		SecuRemote.GW_thread = false;
		OnlineComm.count_operation = 0;
		OnlineComm.count_status = 0;
		return false;
		

	}


}
