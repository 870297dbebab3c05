/*
 * Plain record of public fields (a ds_id, a date, a remote agent address, a command and a unit's
 * id, address and mask bits), filled by the full constructor or field by field.
 */
package com.pelvora.pelvora4.types;

import java.util.Date;

public class EACRecord {
    public int ds_id;
    public Date date;
    public long remote_agent_ip;
    public String command;
    public int unit_id;
    public long unit_ip;
    public int unit_maskbits;
    
    public EACRecord(int ds_id, Date date, long remote_agent_ip,
			String command, int unit_id, long unit_ip, int unit_maskbits) {
		this.ds_id = ds_id;
		this.date = date;
		this.remote_agent_ip = remote_agent_ip;
		this.command = command;
		this.unit_id = unit_id;
		this.unit_ip = unit_ip;
		this.unit_maskbits = unit_maskbits;
	}

	public EACRecord() {
    }
}
