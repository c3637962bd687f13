/*
 * Reads records from blood-pressure and related meters, choosing the exchange and the decoding by
 * deviceType, fixed from the constructor's thermometerSize argument. Most branches check user
 * permission and send a static, then a dynamic, record request. They then either hand both replies
 * to a MeterUtils parser or decode blood-pressure or temperature fields inline. Type 2 instead
 * asks for one storage record with its own 0x71 frame. readDeviceInfo and setMode differ from the
 * base only for types 6 and 7.
 */
package app.meter;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.common.MeterUtils;
import app.bluetooth.BaseConnection;
import app.error.CommandException;
import app.model.MeterUser;
import app.record.BloodPressureRecord;
import app.record.DeviceInfo;
import app.record.MeterRecord;
import app.record.TemperatureRecord;
import unit.GlucoseUnit;
import app.util.ValueMappers;

public class VitalSignsCommand extends MeterCommand
{
    /**
     * Picks the branch in readRecordForUser, readDeviceInfo and setMode.
     */
    public final int deviceType;

    public VitalSignsCommand(BaseConnection blt, int deviceFamilyCode, int meterModel_11N, int timeout1, int timeout2, int retryTimes, int thermometerSize)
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
            // Types 0 and 6 both parse a standard record with the flag false.
            case 0:
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                return MeterUtils.parseStandardRecord(user, response, decos, false);
            case 1:
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                // Both replies are kept in order, static then dynamic, as the record's raw data
                // and as the input to verifyRxCmd.
                ArrayList<int[]> responses = new ArrayList<>();
                responses.add(response);
                responses.add(decos);
                ArrayList<Integer> validRxCmds = new ArrayList<>();
                validRxCmds.add(0x25);
                validRxCmds.add(0x26);
                MeterUtils.verifyRxCmd(responses, validRxCmds, false);
                // parseDate reads the measurement time from the static reply.
                Date mDate = MeterUtils.parseDate(response);
                // The irregular-heartbeat code is the top two bits of byte 4, so 0 to 3 for byte
                // values up to 255. Bits 5 and 6 of byte 5 give the user number, and bit 7 gives
                // the average flag.
                int pIHB = response[4]>>6; // ihb 0:Normal Heart Beats, 1:Tachycardia(>110)or Bradycardia(<50), 2:Varied Heart Rate(±20%), 3:Atrail Fibrillation (AF)
                int usernumber = (response[5]>>5) & 0x03; // 0:User 1, 1:User 2, 2:User 3, 3:User 4
                boolean isAccurateDisplay = (response[5] >> 7)==0x01; // is average measurement reading(true:Average measurement reading, false:Single measurement reading)
                // Systolic, mean arterial pressure, diastolic and pulse each take one byte, bytes
                // 2 to 5 of the dynamic reply.
                int pSystolic = decos[2];
                int pMap = decos[3];
                int pDiastolic = decos[4];
                int pPulseRate = decos[5];
                Log.d("MeterCmdService","User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService","Measure Time : " + mDate);
                Log.d("MeterCmdService","IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( ±20%) , 3:Atrail Fibrillation (AF)) : " + pIHB);
                Log.d("MeterCmdService","User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : " + usernumber);
                Log.d("MeterCmdService","Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAccurateDisplay);
                Log.d("MeterCmdService","Systolic Value : " + pSystolic);
                Log.d("MeterCmdService","MAP Value : " + pMap);
                Log.d("MeterCmdService","Diastolic Value : " + pDiastolic);
                Log.d("MeterCmdService","Pulse Value : " + pPulseRate);

                // IHB 轉換
                if (pIHB>0) {
                    // Raw codes above 0 are shifted up by one before indexing fiveStateValues, so
                    // 0 maps to index 0, 1 to 2, 2 to 3 and 3 to 4; index 1 is never chosen.
                    pIHB++;
                }
                int ihb = ValueMappers.fiveStateValues()[pIHB];

                // The user number is offset by one into MeterUser.values(), so code 0 selects its
                // second constant. The record keeps both the requesting user and this decoded one.
                MeterRecord record = new BloodPressureRecord(responses, mDate, user, pSystolic, pDiastolic, pMap, pPulseRate, isAccurateDisplay, ihb, MeterUser.values()[usernumber+1]);
                return record;

            case 5:
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                responses = new ArrayList<>();
                responses.add(response);
                responses.add(decos);
                validRxCmds = new ArrayList<>();
                validRxCmds.add(0x25);
                validRxCmds.add(0x26);
                // Both replies, with expected codes 0x25 and 0x26, are checked by verifyRxCmd
                // before decoding.
                MeterUtils.verifyRxCmd(responses, validRxCmds, false);
                mDate = MeterUtils.parseDate(response);
                pIHB = response[4]>>6; // ihb 0:Normal Heart Beats, 1:Tachycardia(>110)or Bradycardia(<50), 2:Varied Heart Rate(±20%), 3:Atrail Fibrillation (AF)
                isAccurateDisplay = (response[5] >> 7)==0x01; // is average measurement reading(true:Average measurement reading, false:Single measurement reading)
                pSystolic = decos[2];
                pMap = decos[3];
                pDiastolic = decos[4];
                pPulseRate = decos[5];
                Log.d("MeterCmdService","User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService","Measure Time : " + mDate);
                Log.d("MeterCmdService","IHB : " + pIHB);
                Log.d("MeterCmdService","Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAccurateDisplay);
                Log.d("MeterCmdService","Systolic Value : " + pSystolic);
                Log.d("MeterCmdService","MAP Value : " + pMap);
                Log.d("MeterCmdService","Diastolic Value : " + pDiastolic);
                Log.d("MeterCmdService","Pulse Value : " + pPulseRate);

                // IHB 轉換
                if (pIHB>0) {
                    pIHB++;
                }
                int ihb2 = ValueMappers.fiveStateValues()[pIHB];

                // This layout carries no user number, so the record is built with the constructor
                // that takes fixed false flags around the average flag.
                record = new BloodPressureRecord(responses, mDate, user, pSystolic, pDiastolic, pMap, pPulseRate, false, false, isAccurateDisplay, false,ihb2);
                return record;
            case 4:
                checkUserPermission(user);

                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );

                // Type 4 parses an extended record with the flag true.
                return MeterUtils.parseExtendedRecord(user, response, decos, true);


            case 6:
                checkUserPermission(user);
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                return MeterUtils.parseStandardRecord(user, response, decos, false);
            case 3:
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

                // Object type and the transmitted flag come from the same bits as in
                // ThermometerCommand case 1.
                int objectType = MeterUtils.parseObjectType(response[4], response[5]);
                boolean isTransomited = (response[5] >> 6 & 0x01)==0x01; // 測量結果已被傳送狀態
                // Temperatures here are in hundredths, not tenths: bytes 0x4C, 0x0E give 0x0E4C =
                // 3660, so 36.60.
                double objectTemp = ((decos[3] << 8) + decos[2]) * 0.01;
                double ambientTemp = 0.01 * ((decos[5] << 8) + decos[4]);
                Log.d("MeterCmdService","User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
                Log.d("MeterCmdService","Measure Time : " + mDate);
                Log.d("MeterCmdService","ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + GlucoseUnit.ordinal(objectType));
                Log.d("MeterCmdService","The reading has been transmitted or not : " + isTransomited);
                Log.d("MeterCmdService","Object Temperature Value : " + objectTemp);
                Log.d("MeterCmdService","Ambient Temperature Value : " + ambientTemp);
                // The raw data kept in the record is replaced by the measurement time as eight
                // big-endian bytes, sign-extended to int.
                byte[] timeBytes = ByteBuffer.allocate(8).putLong(mDate.getTime()).array();
                int[] timeIntArray = new int[timeBytes.length];
                for (int i=0;i<timeBytes.length;i++) {
                    timeIntArray[i] = timeBytes[i];
                }
                responses.clear();
                responses.add(timeIntArray);
                return new TemperatureRecord(responses, mDate, user, objectType, isTransomited, objectTemp, ambientTemp);

            case 2:
                checkUserPermission(user);

                // Type 2 uses its own frame: the record index is checked, split into high and low
                // bytes and sent after 0x71 and 0x02, with 0xA3 before the checksum.
                MeterUtils.checkRecordIndex(recordNumber);
                request = MeterUtils.appendChecksum(new int[]{0x51, 0x71, 0x02, MeterUtils.indexHighByte(recordNumber), MeterUtils.indexLowByte(recordNumber), 0xA3});
                // Waits via sendAndReceiveExpecting with the argument 34. The single reply is
                // checked against code 0x71 and parsed by parseStorageRecord.
                int []pdfResponse = connection.sendAndReceiveExpecting(request, 34);
                Log.e("aaa111","15:getStorageDataRecord");
                Log.e("aaa111","16:" + Arrays.toString(pdfResponse));
                responses = new ArrayList<>();
                responses.add(pdfResponse);
                validRxCmds = new ArrayList<>();
                validRxCmds.add(0x71);

                Log.e("aaa111","17:verifyRxCmd before");
                MeterUtils.verifyRxCmd(responses, validRxCmds, false);
                Log.e("aaa111","17:verifyRxCmd after");
                MeterRecord mppRecord = MeterUtils.parseStorageRecord(responses, pdfResponse);

                return mppRecord;
            default:
                request = MeterUtils.staticRecordRequest(recordNumber, user);
                response = connection.sendAndReceive(request);
                decos = connection.sendAndReceive( MeterUtils.dynamicRecordRequest(recordNumber, user) );
                return MeterUtils.parseDefaultRecord(user, response, decos);
        }
    }

    @Override
    public DeviceInfo readDeviceInfo() {
        int[] request;
        DeviceInfo deviceInfo;

        switch (deviceType) {
            // Type 6 requests device info with argument 0x02 and parses the extended layout. Only
            // CommandException turns into null here, while the base method swallows every other
            // exception except NoResponseException.
            case 6:
                deviceInfo = null;
                try {
                    request = MeterUtils.deviceInfoRequest(0x02);
                    int[] response = connection.sendAndReceive(request);
                    deviceInfo = MeterUtils.parseExtendedDeviceInfo(response);
                }
                catch (CommandException ex) { }
                return deviceInfo;
            default:
                return super.readDeviceInfo();
        }
    }

    @Override
    public void setMode(int mode) {
        int[] requestBytes;

        switch (deviceType)
        {
            // Type 7 ignores mode and sends this fixed frame, so shutdown(mode) does the same; no
            // reply is read.
            case 7 :
                requestBytes = MeterUtils.appendChecksum(new int[]{0x51, 0x50,0x00,0x00,0x04,0x00,0xA3});
                connection.send(requestBytes);
                break;
            default:
                super.setMode(mode);
                break;
        }
    }
}
