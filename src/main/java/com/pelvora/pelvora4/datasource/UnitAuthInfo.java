/*
 * Holds, in public fields, one accounting unit's address, state, datasource id and rule for
 * authentication actions.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4_acctunit;

public class UnitAuthInfo
{
  public obj4_acctunit unit;
  public long cached_ip;
  public AuthInfoState state;
  public long remoteip;
  public int ds_id;
  public String rule;
}
