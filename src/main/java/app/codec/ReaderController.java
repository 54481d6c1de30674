package app.codec;

import android.content.Context;

import java.io.IOException;

/**
 * Implements a few convenient methods at application level.
 */
public class ReaderController
{
    public static final byte MODE_NONE = 0x0;
    public static final byte MODE_SECOND = 0x1;
    public static final byte MODE_THIRD = 0x2;
    private static final int MAX_CHUNK_SIZE = 0x1000;
    private static final int BUFFER_SIZE = 0x0400;
    
    private final TerminalProtocol transceiver;
    private static ReaderController instance = null;
    
    private Context context;

    /**
     * Constructor.
     * @param context The context used to obtain the transceiver.
     */
    private ReaderController(Context context)
    {
        transceiver = TerminalProtocol.getInstance(context);
        this.context = context;
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @param context The context used on first creation.
     * @return The shared instance.
     */
    public static ReaderController getInstance(Context context){
    	if(instance == null){
    		instance = new ReaderController(context);
    	}
    	return instance;
    }

    /**
     * Sets a reader parameter.
     * @param index Index of parameter in device memory. This is the first byte of a 3-element parameter array.
     * @param value The value of the parameter. This is the 2nd and 3rd bytes of a 3-element parameter array represented as 16-bit integer value.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public void setParameter(byte index, int value) throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] cmdData = new byte[] { index, (byte)(value / 0x0100), (byte)(value % 0x0100)};
        
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_BEEF, cmdData, res, new byte[0]);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(res.status != 0)
            throw new DeviceErrorException(res.status);
    }

    /**
     * Sets terminal date and time.
     * @param value Date and time as a hex string.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public void setDateTime(String value) throws DeviceErrorException, IOException, CommandException, TransportException
    {
        CommandResult res = new CommandResult();

        byte[] dateTime = ByteUtil.fromHexString(value);

        try
        {
            transceiver.transceive(CommandCode.BASE_SET_DATETIME, dateTime, res, new byte[0]);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }

        if(res.status != 0)
            throw new DeviceErrorException(res.status);
    }
    
    /**
     * Pings the device.
     * @return {@code true} if ping succeeded, {@code false} otherwise.
     */
    public boolean ping()
    {
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_PING, new byte[0], res, new byte[0]);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Exchanges data with the device in chunks.
     * @param operation The operation code sent with each chunk.
     * @param data Data to be transferred to the device.
     * @return The last data read, or {@code null} if none was read.
     * @throws DeviceErrorException The device failed to perform the operation.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public byte[] exchangeData(byte operation, byte[] data) throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] result = null;

        for (int curPos = 0, remainder = data.length; remainder > 0;)
        {
            int chunkSize = remainder > BUFFER_SIZE ? BUFFER_SIZE : remainder;
            byte[] cmdParams = new byte[13 + chunkSize];
            cmdParams[0] = operation;
            ByteUtil.writeInt(data.length, cmdParams, 1);
            ByteUtil.writeInt(curPos, cmdParams, 5);
            ByteUtil.writeInt(chunkSize, cmdParams, 9);
            System.arraycopy(data, curPos, cmdParams, 13, chunkSize);

            CommandResult res = new CommandResult();
            byte[] read = new byte[MAX_CHUNK_SIZE];
            int readCount = transceiver.transceive(CommandCode.CMD_EXCHANGE_DATA, cmdParams, res, read);
                
            if(res.status == 0)
            {
                if (readCount > 0)
                {
                    result = new byte[readCount];
                    System.arraycopy(read, 0, result, 0, readCount);
                }
                curPos += chunkSize;
                remainder -= chunkSize;
            }
            else if(TransportException.isTransportError(res.status))
                throw new TransportException(res.status);
            else
                throw new DeviceErrorException(res.status);
        }

        return result;
    }
    
    /**
     * Requests the device to calculate a CMAC over the data.
     * @param data Data to be transferred to the device.
     * @return Checksum calculated.
     * @throws DeviceErrorException The device failed to perform the operation.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public byte[] calcCmac(byte[] data) throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] cmdParams = new byte[data.length + 2];
        ByteUtil.writeShort((short)data.length, cmdParams, 0);
        System.arraycopy(data, 0, cmdParams, 2, data.length);

        CommandResult res = new CommandResult();
        byte[] cmac = new byte[8];
        
        transceiver.transceive(CommandCode.CMD_CALC_CMAC, cmdParams, res, cmac);
        if(res.status == 0)
            return cmac;
        else if(TransportException.isTransportError(res.status))
            throw new TransportException(res.status);
        else
            throw new DeviceErrorException(res.status);
    }

    /**
     * Beeps the terminal buzzer.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public void beep() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_BEEP, new byte[0], res, new byte[0]);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(res.status != 0)
            throw new DeviceErrorException(res.status);
    }
    
    /**
     * Puts terminal in sleep mode.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public void sleep() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_SLEEP, new byte[0], res, new byte[0]);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(res.status != 0)
            throw new DeviceErrorException(res.status);
    }
    
    /**
     * Gets date and time from terminal.
     * @return The date/time string.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public String getDateTime() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        CommandResult result = new CommandResult();
        byte[] datetime = new byte[7];
        
        try
        {
            transceiver.transceive(CommandCode.BASE_GET_DATETIME, new byte[0], result, datetime);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(result.status != 0)
            throw new DeviceErrorException(result.status);
        
        return ByteUtil.toHex(datetime);
    }

    /**
     * Reads terminal serial number.
     * @return The serial number.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public String getSerialNumber() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        String sn = "";
        CommandResult result = new CommandResult();
        byte[] answer = new byte[0x21];
        
        try
        {
            transceiver.transceive(CommandCode.BASE_READ_SN, new byte[0], result, answer);
            
            if(result.status == 0)
                sn = new String(answer, 1, answer[0]);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(result.status != 0)
            throw new DeviceErrorException(result.status);
        
        return sn;
    }

    /**
     * Reads extended terminal serial number.
     * @return The serial number.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public String getExtendedSerialNumber() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        String sn = "";
        CommandResult result = new CommandResult();
        byte[] answer = new byte[0x21];
        
        try
        {
            transceiver.transceive(CommandCode.BASE_READ_EXSN, new byte[0], result, answer);
            
            if(result.status == 0)
                sn = new String(answer, 1, answer[0]);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(result.status != 0)
            throw new DeviceErrorException(result.status);
        
        return sn;
    }

    /**
     * Reboots the terminal and refreshes the connection state.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public void reboot() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        CommandResult result = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_REBOOT, new byte[0], result, new byte[0]);
            refreshState();
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(result.status != 0)
            throw new DeviceErrorException(result.status);
    }
    
    /**
     * Generates 8 byte random.
     * @return Random.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public byte[] getRandom() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] random = new byte[8];
        CommandResult result = new CommandResult();
        
        int answerSize;
        
        try
        {
            answerSize = transceiver.transceive(CommandCode.BASE_GET_RANDOM, new byte[0], result, random);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(answerSize != 8 || result.status != 0)
            throw new DeviceErrorException(result.status);
        
        return random;
    }
    
    /**
     * Gets battery level of terminal.
     * @return The battery level.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public int getBatteryLevel() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] result = new byte[1];
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_BATTERY_CHECK, new byte[0], res, result);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(res.status != 0)
            throw new DeviceErrorException(res.status);
        
        return result[0];
    }

    /**
     * Gets terminal version information.
     * @return Version information, 8 bytes.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public byte[] getVersionInfo() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] result = new byte[8];
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_READ_VER_INFO, new byte[0], res, result);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(res.status != 0)
            throw new DeviceErrorException(res.status);
        
        return result;
    }
    
    /**
     * Reads terminal information.
     * @return Terminal information, 30 bytes.
     * @throws DeviceErrorException If command failed and error status is presented by device.
     * @throws IOException If IO error occurs.
     * @throws CommandException If the command transaction fails.
     * @throws TransportException If a transport error occurs.
     */
    public byte[] getTerminalInfo() throws DeviceErrorException, IOException, CommandException, TransportException
    {
        byte[] result = new byte[30];
        CommandResult res = new CommandResult();
        
        try
        {
            transceiver.transceive(CommandCode.BASE_READ_TERM_INFO, new byte[0], res, result);
        }
        catch(DeviceErrorException ex)
        {
            throw ex;
        }
        
        if(res.status != 0)
            throw new DeviceErrorException(res.status);
        
        return result;
    }
    
    /**
     * Disconnects the device connection.
     */
    public void refreshState()
    {
        DeviceConnection.getInstance(context).disconnect();
    }
}
