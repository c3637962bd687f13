/*
 * Reads records from thermometer-type meters whose reply layout is chosen by deviceType, set once
 * from the constructor's thermometerSize argument. Each readRecordForUser branch checks user
 * permission and sends a static, then a dynamic, record request. It then decodes the two replies,
 * either through a MeterUtils parser or inline. readRecordHeader and setMode keep the base
 * behaviour except for specific device types.
 */
package app.meter;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

import app.common.MeterUtils;
import app.bluetooth.BaseConnection;
import app.model.MeterUser;
import app.record.MeterRecord;
import app.record.RecordHeader;
import app.record.TemperatureRecord;
import unit.GlucoseUnit;

public class ThermometerCommand extends MeterCommand
{
    /**
     * Selects the branch in readRecordForUser, readRecordHeader and setMode; values without their
     * own case use the default parsers.
     */
    public final int deviceType;

    public ThermometerCommand(BaseConnection blt, int deviceFamilyCode, int meterModel_11N, int timeout1, int timeout2, int retryTimes, int thermometerSize)
    {
        super(blt, deviceFamilyCode, meterModel_11N, timeout1, timeout2, retryTimes);
        deviceType = thermometerSize;
    }

    @Override
    public MeterRecord readRecordForUser(int recordNumber, MeterUser user)
    {
        int[] request;
        int[] response;
        int[] decos;
        switch (deviceType)
        {
            case 5 :
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                // Type 5 parses a standard record with the flag true; VitalSignsCommand uses the
                // same parser with false.
                return MeterUtils.parseStandardRecord(user, response, decos, true);
            case 0 :
                checkUserPermission(user);

                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );

                return MeterUtils.parseBasicRecord(user, response, decos);
            case 4:
                checkUserPermission(user);

                int[] staticData = connection.sendAndReceive( MeterUtils.staticRecordRequest(recordNumber, user) );
                int[] dynamicData = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );

                int type = 1;
                // Bit 7 of byte 4 of the static reply picks the parser: 0x85 gives 1 and an
                // extended record, while 0x05 gives 0 and a value record.
                if (staticData[4]>>7 == 0x01 ) {
                    type = 2;
                }
                if (type==1) {
                    return MeterUtils.parseValueRecord(user, staticData, dynamicData, true);
                }
                else {
                    return MeterUtils.parseExtendedRecord(user, staticData, dynamicData, true);
                }
            case 1:
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                ArrayList<int[]> responses = new ArrayList<>();
                responses.add(response);
                responses.add(decos);
                ArrayList<Integer> validRxCmds = new ArrayList<>();
                validRxCmds.add(0x25);
                validRxCmds.add(0x26);
                // Both replies, with expected codes 0x25 and 0x26, go to verifyRxCmd before any
                // field is read.
                MeterUtils.verifyRxCmd(responses, validRxCmds, false);

                Date mDate = MeterUtils.parseDate(response);

                // Bytes 4 and 5 of the static reply together give the object type, and bit 6 of
                // byte 5 gives the transmitted flag.
                int objectType = MeterUtils.parseObjectType(response[4], response[5]);
                boolean isTransomited = (response[5] >> 6 & 0x01)==0x01; // 測量結果已被傳送狀態
                // Temperatures are 16-bit little-endian values in tenths: bytes 0x6E, 0x01 give
                // 0x016E = 366, so 36.6.
                double objectTemp = ((decos[3] << 8) + decos[2]) * 0.1;
                double ambientTemp = ((decos[5] << 8) + decos[4]) * 0.1; // 周圍溫度
                Log.d("MeterCmdService","User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService","Measure Time : " + mDate);
                Log.d("MeterCmdService","ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + GlucoseUnit.ordinal(objectType));
                Log.d("MeterCmdService","The reading has been transmitted or not : " + isTransomited);
                Log.d("MeterCmdService","Object Temperature Value : " + objectTemp);
                Log.d("MeterCmdService","Ambient Temperature Value : " + ambientTemp);

                return new TemperatureRecord(responses, mDate, user, objectType, isTransomited, objectTemp, ambientTemp);
            case 2:
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                responses = new ArrayList<>();
                responses.add(response);
                validRxCmds = new ArrayList<>();
                validRxCmds.add(0x25);
                MeterUtils.verifyRxCmd(responses, validRxCmds, false);
                responses.add(decos);
                validRxCmds.add(0x26);

                mDate = MeterUtils.parseDate(response);

                // Unlike case 1, both values are raw 16-bit little-endian integers with no
                // scaling; bytes 0x6E, 0x01 give 366.
                int objectTempValue = decos[3] * 256 + decos[2];
                int totalTime = decos[5] * 256 + decos[4];
                Log.d("MeterCmdService","Object Temperature Value : " + objectTempValue);
                Log.d("MeterCmdService","totalTime Value : " + totalTime);
                // The record's raw data is replaced by the measurement time as eight big-endian
                // bytes. Each byte is sign-extended when copied to int, so 0x9C becomes -100.
                byte[] timeBytes = ByteBuffer.allocate(8).putLong(mDate.getTime()).array();
                int[] timeIntArray = new int[timeBytes.length];
                for (int i=0;i<timeBytes.length;i++) {
                    timeIntArray[i] = timeBytes[i];
                }
                responses.clear();
                responses.add(timeIntArray);
                return new TemperatureRecord(responses, objectTempValue, totalTime, mDate);
            case 3:
                checkUserPermission(user);

                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );

                // Same exchange as cases 0 and 5, parsed as an extended record with the flag true.
                return MeterUtils.parseExtendedRecord(user, response, decos, true);
            default:
                checkUserPermission(user);

                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );

                return MeterUtils.parseDefaultRecord(user, response, decos);
        }
    }

    @Override
    public RecordHeader readRecordHeader(MeterUser user) {
        switch (deviceType) {
            case 4:
                // Types 4 and 5 send the header request and parse the reply directly, the same
                // steps the base method takes.
                return MeterUtils.parseRecordHeader(user, connection.sendAndReceive(MeterUtils.recordHeaderRequest(user)), false);
            case 5:
                return MeterUtils.parseRecordHeader(user, connection.sendAndReceive(MeterUtils.recordHeaderRequest(user)), false);
            default:
                return super.readRecordHeader(user);
        }
    }

    @Override
    public void setMode(int mode) {
        int[] requestBytes;

        switch (deviceType)
        {
            // Type 6 ignores mode and always sends this fixed frame, so shutdown(mode) sends it
            // too; no reply is awaited.
            case 6:
                requestBytes = MeterUtils.appendChecksum(new int[]{0x51, 0x50,0x00,0x00,0x04,0x00,0xA3});
                connection.send(requestBytes);
                break;
            default:
                super.setMode(mode);
                break;
        }
    }
}
