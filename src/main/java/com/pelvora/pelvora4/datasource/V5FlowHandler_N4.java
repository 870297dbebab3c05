/*
 * Plugs one flow source into the nettrack FlowHandler framework, handing the source address and
 * FIFO size to the base constructor; its header check, size, per-packet limit and version queries
 * each return a fixed value.
 */
package com.pelvora.pelvora4.datasource;

import java.net.InetAddress;

import nettrack.net.netflow.FlowHandler;
import nettrack.net.netflow.FlowHeader;

public class V5FlowHandler_N4 extends FlowHandler
{	

    public V5FlowHandler_N4(InetAddress source, int fifosize)
    {
        super(source, fifosize);
    }


    @Override
    public boolean checkHeader(FlowHeader header)
    {
        return false;
    }


    @Override
    public int getFlowSize()
    {
        return 0;
    }


    @Override
    public int getHeaderSize()
    {
        return 0;
    }


    @Override
    public int getMaxFlowsPerPacket()
    {
        return 0;
    }


    @Override
    public int getVersion()
    {
        return 0;
    }

}
