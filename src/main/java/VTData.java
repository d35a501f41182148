/**
 * One tunnel's display fields and byte counters, shared by copy threads, table and timer.
 */
class VTData {
    public String  localPort = new String();
    public String remoteAddress = new String();
    public Integer remotePort = 0;
    public Long bytesIn = (long)0;
    public Long bytesOut = (long)0;
    public Integer sockets = 0;

    public VTData()
    {}
}
