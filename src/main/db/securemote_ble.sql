-- BLE command database of the app (dbhelper/BleDbHelper copies it from assets/securemote_ble.db).
-- Remake the asset: sqlite3 src/main/assets/securemote_ble.db < src/main/db/securemote_ble.sql
-- (remove the old file first).
--
-- How the device actors (common/PelmerenDeviceActor, common/KeyfobDeviceActor) run a command:
-- BDACommand takes the OperationSequence rows of OperationType(OperationName, DeviceId) in ID
-- order; a value passed under the step's CharName replaces Value. Each step is a 'Write' or a
-- 'Read' of its characteristic; the next step starts from the write or read callback.
-- Writes send Value as text, except: CharName 'operationRequest' sends 7 bytes (the request code
-- in Value, then month, day, year-2000, hour, minute, second), and 'autoLockUnlock' in
-- SetMotionSense sends one byte.
-- A step with an ExpectedValue is answered by the device with a one-byte notification on the
-- operationStatus characteristic, sent after the write's response; the command succeeds when the
-- notified number equals that ExpectedValue (1 = Success, 13 = Admin Init Response; the other
-- status numbers are in common/Utils.operationStatus and getstatusStringFromReq). Steps without
-- one get no notification.
-- 'integer' characteristics hold one byte, read as a number; 'string' ones are shown as hex bytes.
-- Request codes 1-35 are the device's audit-log codes (Utils.getoperationRequestString); 40-46
-- name requests the audit log does not list.

PRAGMA page_size = 1024;
PRAGMA user_version = 1001;

CREATE TABLE Devices (ID INTEGER PRIMARY KEY, localName TEXT NOT NULL);
CREATE TABLE Services (ID INTEGER PRIMARY KEY, ServiceUUID TEXT NOT NULL, ServiceName TEXT,
	DeviceId INTEGER);
CREATE TABLE Characteristics (ID INTEGER PRIMARY KEY, CharName TEXT NOT NULL,
	CharUUID TEXT NOT NULL, ServiceId INTEGER NOT NULL, DeviceId INTEGER,
	IsObservable INTEGER NOT NULL DEFAULT 0, CharReturnType TEXT NOT NULL);
CREATE TABLE OperationType (ID INTEGER PRIMARY KEY, OperationName TEXT NOT NULL COLLATE NOCASE,
	DeviceId INTEGER NOT NULL);
CREATE TABLE OperationSequence (ID INTEGER PRIMARY KEY, OperationId INTEGER NOT NULL,
	CharId INTEGER NOT NULL, Operation TEXT NOT NULL, Value TEXT, ExpectedValue TEXT);
CREATE TABLE ConnectedDeviceInfo (ID INTEGER PRIMARY KEY AUTOINCREMENT, SerialNumber TEXT,
	DeviceMacAddress TEXT, DeviceAlias TEXT, LogicalName TEXT, OwnerInviteCode TEXT DEFAULT '',
	IsPaired INTEGER DEFAULT 0, IsEmailEnable INTEGER DEFAULT 0,
	IsExteriorButtonEnable INTEGER DEFAULT 0, IsProximityEnable INTEGER DEFAULT 1,
	AdminPin TEXT, UserPin INTEGER DEFAULT 0);
CREATE TABLE DeviceProperties (ID INTEGER PRIMARY KEY AUTOINCREMENT, PropertyName TEXT,
	PropertyValue TEXT, DeviceSerialNumber TEXT, DeviceId INTEGER);
CREATE TABLE AuditTrailInfo (ID INTEGER PRIMARY KEY AUTOINCREMENT, AuditTime TEXT,
	UserType TEXT, UserName TEXT, OperationType TEXT, OperationStatus TEXT, AuditResult TEXT,
	SerialNumber TEXT);

-- Smart deadbolt, smart safe, key fob. ConfigureKeyFob is built with DeviceId 3 in the code.
INSERT INTO Devices VALUES (1, 'RAS'), (2, 'SAF'), (3, 'Keyfob');

-- The app finds a service by its UUID alone and its characteristics by service, so services
-- 1-5 serve both the deadbolt and the safe.
INSERT INTO Services VALUES
	(1, '860b2c00-e3c5-11e2-a28f-0800200c9a66', 'Lock', 1),
	(2, '9f922d00-e3c5-11e2-a28f-0800200c9a66', 'Users', 1),
	(3, '918d2e00-e3c5-11e2-a28f-0800200c9a66', 'Audit log', 1),
	(4, '0000180a-0000-1000-8000-00805f9b34fb', 'Device Information', 1),
	(5, '0000180f-0000-1000-8000-00805f9b34fb', 'Battery', 1),
	(6, '22918c90-e3c6-11e2-a28f-0800200c9a66', 'Key fob', 3);

-- IsObservable 1: the app enables notifications on it (its CCCD descriptor is written).
INSERT INTO Characteristics VALUES
	-- lock service; 01 and 04 are named in PelmerenDeviceActor
	(1,  'autoLockUnlock',        '860b2c01-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'integer'),
	(2,  'operationRequest',      '860b2c02-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'integer'),
	(3,  'deviceStatus',          '860b2c03-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'integer'),
	(4,  'operationStatus',       '860b2c04-e3c5-11e2-a28f-0800200c9a66', 1, 1, 1, 'integer'),
	(5,  'serialNumber',          '860b2c05-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'string'),
	(6,  'userAuthKey',           '860b2c06-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'string'),
	(7,  'userAuthPhone',         '860b2c07-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'string'),
	(8,  'email1',                '860b2c08-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'string'),
	(9,  'email2',                '860b2c09-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'string'),
	(10, 'deviceRange',           '860b2c0a-e3c5-11e2-a28f-0800200c9a66', 1, 1, 0, 'string'),
	-- users service; 02 is named in PelmerenDeviceActor
	(11, 'deviceUser',            '9f922d01-e3c5-11e2-a28f-0800200c9a66', 2, 1, 0, 'string'),
	(12, 'userRecord',            '9f922d02-e3c5-11e2-a28f-0800200c9a66', 2, 1, 1, 'string'),
	(13, 'usersCount',            '9f922d03-e3c5-11e2-a28f-0800200c9a66', 2, 1, 0, 'integer'),
	(14, 'usersDatabaseRevision', '9f922d04-e3c5-11e2-a28f-0800200c9a66', 2, 1, 0, 'integer'),
	-- audit service; both are named in PelmerenDeviceActor
	(15, 'auditLogCount',         '918d2e01-e3c5-11e2-a28f-0800200c9a66', 3, 1, 0, 'integer'),
	(16, 'auditLogRecord',        '918d2e02-e3c5-11e2-a28f-0800200c9a66', 3, 1, 1, 'string'),
	-- standard device information and battery characteristics
	(17, 'manufacturerName',      '00002a29-0000-1000-8000-00805f9b34fb', 4, 1, 0, 'string'),
	(18, 'modelNumber',           '00002a24-0000-1000-8000-00805f9b34fb', 4, 1, 0, 'string'),
	(19, 'hardwareRevision',      '00002a27-0000-1000-8000-00805f9b34fb', 4, 1, 0, 'string'),
	(20, 'softwareRevision',      '00002a28-0000-1000-8000-00805f9b34fb', 4, 1, 0, 'string'),
	(21, 'batteryLevel',          '00002a19-0000-1000-8000-00805f9b34fb', 5, 1, 0, 'integer'),
	-- key fob service (ScanKeyFob matches its UUID in the advertisement)
	(22, 'serialNumber',          '22918c91-e3c6-11e2-a28f-0800200c9a66', 6, 3, 0, 'string'),
	(23, 'deviceUserKeyFob',      '22918c92-e3c6-11e2-a28f-0800200c9a66', 6, 3, 0, 'string'),
	(24, 'operationRequest',      '22918c93-e3c6-11e2-a28f-0800200c9a66', 6, 3, 0, 'integer'),
	(25, 'operationStatus',       '22918c94-e3c6-11e2-a28f-0800200c9a66', 6, 3, 1, 'integer'),
	(26, 'softwareRevision',      '22918c95-e3c6-11e2-a28f-0800200c9a66', 6, 3, 0, 'string');

-- Deadbolt commands. SetLocation has no steps: the app only opens its location screen.
INSERT INTO OperationType VALUES
	(1, 'ReadSoftwareVersion', 1), (2, 'PairInit', 1), (3, 'ExtendConnection', 1),
	(4, 'Pair', 1), (5, 'ReadDeviceStaticProperties', 1), (6, 'Authorization', 1),
	(7, 'AutoConnection', 1), (8, 'ManualConnection', 1), (9, 'ReadDeviceProperties', 1),
	(10, 'RefreshUsers', 1), (11, 'UserListing', 1), (12, 'ReadEmail', 1), (13, 'Lock', 1),
	(14, 'UnLock', 1), (15, 'StatusQuery', 1), (16, 'AddUser', 1), (17, 'UpdateUser', 1),
	(18, 'DeleteUser', 1), (19, 'UnlinkUser', 1), (20, 'SetMotionSense', 1),
	(21, 'SetEmail', 1), (22, 'EmailNotificationUpdateUser', 1),
	(23, 'ExternalButtonSettings', 1), (24, 'DfuMode', 1), (25, 'SetLocation', 1),
	(26, 'RefreshAuditLogCounter', 1), (27, 'ReadAuditLogRecord', 1),
	(28, 'SetRssiInRange', 1), (29, 'SetRssiOutRange', 1);

-- Key fob commands; addKeyFobUser is written to the deadbolt the app is connected to.
INSERT INTO OperationType VALUES
	(101, 'ReadKeyFobDeviceProperties', 3), (102, 'isKeyFobAlreadyConfigured', 3),
	(103, 'ReadKeyfobDeviceUser', 3), (104, 'addKeyFobUser', 3), (105, 'ConfigureKeyFob', 3);

-- (ID, OperationId, CharId, Operation, Value, ExpectedValue)
-- CharId: 1 autoLockUnlock, 2 operationRequest, 3 deviceStatus, 5 serialNumber, 6 userAuthKey,
-- 7 userAuthPhone, 8 email1, 9 email2, 10 deviceRange, 11 deviceUser, 13 usersCount,
-- 14 usersDatabaseRevision, 15 auditLogCount, 17-20 device information, 21 batteryLevel,
-- 22-26 key fob.
INSERT INTO OperationSequence VALUES
	-- ReadSoftwareVersion: "major.minor.patch" in ASCII
	(1, 1, 20, 'Read', '', ''),
	-- PairInit
	(2, 2, 5, 'Write', '', ''), (3, 2, 6, 'Write', '', ''), (4, 2, 2, 'Write', '14', '13'),
	-- ExtendConnection: its notification (any value) keeps the link, or starts Pair
	(5, 3, 5, 'Write', '', ''), (6, 3, 2, 'Write', '43', '1'),
	-- Pair: 1 paired, 14 invite code required, 22 already paired, 12 user limit
	(7, 4, 5, 'Write', '', ''), (8, 4, 6, 'Write', '', ''), (9, 4, 7, 'Write', '', ''),
	(10, 4, 2, 'Write', '1', '1'),
	-- ReadDeviceStaticProperties: each value is stored under its CharName
	(11, 5, 17, 'Read', '', ''), (12, 5, 18, 'Read', '', ''), (13, 5, 19, 'Read', '', ''),
	(14, 5, 20, 'Read', '', ''),
	-- Authorization: no reply; a rejected user gets 5 to its later requests
	(15, 6, 5, 'Write', '', ''), (16, 6, 6, 'Write', '', ''), (17, 6, 7, 'Write', '', ''),
	(18, 6, 2, 'Write', '40', ''),
	-- AutoConnection, ManualConnection: no reply
	(19, 7, 2, 'Write', '41', ''),
	(20, 8, 2, 'Write', '42', ''),
	-- ReadDeviceProperties (autoLockUnlock must not be the last step)
	(21, 9, 21, 'Read', '', ''), (22, 9, 1, 'Read', '', ''), (23, 9, 3, 'Read', '', ''),
	(24, 9, 14, 'Read', '', ''),
	-- RefreshUsers: the number of user records UserListing will get
	(25, 10, 13, 'Read', '', ''),
	-- UserListing: answered by usersCount notifications on userRecord, 20 bytes each
	-- (invite code 7, name 12, options byte 1)
	(26, 11, 5, 'Write', '', ''), (27, 11, 6, 'Write', '', ''), (28, 11, 7, 'Write', '', ''),
	(29, 11, 2, 'Write', '44', ''),
	-- ReadEmail: exactly two reads (the first part is kept, the second appended)
	(30, 12, 8, 'Read', '', ''), (31, 12, 9, 'Read', '', ''),
	-- Lock: 16 (operation initiated) may come first; 17 already locked
	(32, 13, 5, 'Write', '', ''), (33, 13, 6, 'Write', '', ''), (34, 13, 7, 'Write', '', ''),
	(35, 13, 2, 'Write', '3', '1'),
	-- UnLock: 18 already unlocked
	(36, 14, 5, 'Write', '', ''), (37, 14, 6, 'Write', '', ''), (38, 14, 7, 'Write', '', ''),
	(39, 14, 2, 'Write', '2', '1'),
	-- StatusQuery: deviceStatus 1 locked, 0 unlocked
	(40, 15, 3, 'Read', '', ''),
	-- AddUser
	(41, 16, 5, 'Write', '', ''), (42, 16, 6, 'Write', '', ''), (43, 16, 7, 'Write', '', ''),
	(44, 16, 11, 'Write', '', ''), (45, 16, 2, 'Write', '4', '1'),
	-- UpdateUser
	(46, 17, 5, 'Write', '', ''), (47, 17, 6, 'Write', '', ''), (48, 17, 7, 'Write', '', ''),
	(49, 17, 11, 'Write', '', ''), (50, 17, 2, 'Write', '12', '1'),
	-- DeleteUser
	(51, 18, 5, 'Write', '', ''), (52, 18, 6, 'Write', '', ''), (53, 18, 7, 'Write', '', ''),
	(54, 18, 11, 'Write', '', ''), (55, 18, 2, 'Write', '5', '1'),
	-- UnlinkUser
	(56, 19, 5, 'Write', '', ''), (57, 19, 6, 'Write', '', ''), (58, 19, 7, 'Write', '', ''),
	(59, 19, 11, 'Write', '', ''), (60, 19, 2, 'Write', '6', '1'),
	-- SetMotionSense
	(61, 20, 5, 'Write', '', ''), (62, 20, 6, 'Write', '', ''), (63, 20, 7, 'Write', '', ''),
	(64, 20, 1, 'Write', '', ''), (65, 20, 2, 'Write', '35', '1'),
	-- SetEmail (email2 may be empty)
	(66, 21, 5, 'Write', '', ''), (67, 21, 6, 'Write', '', ''), (68, 21, 7, 'Write', '', ''),
	(69, 21, 8, 'Write', '', ''), (70, 21, 9, 'Write', '', ''), (71, 21, 2, 'Write', '25', '1'),
	-- EmailNotificationUpdateUser, ExternalButtonSettings: update of the admin's record
	(72, 22, 5, 'Write', '', ''), (73, 22, 6, 'Write', '', ''), (74, 22, 7, 'Write', '', ''),
	(75, 22, 11, 'Write', '', ''), (76, 22, 2, 'Write', '12', '1'),
	(77, 23, 5, 'Write', '', ''), (78, 23, 6, 'Write', '', ''), (79, 23, 7, 'Write', '', ''),
	(80, 23, 11, 'Write', '', ''), (81, 23, 2, 'Write', '12', '1'),
	-- DfuMode
	(82, 24, 5, 'Write', '', ''), (83, 24, 6, 'Write', '', ''), (84, 24, 2, 'Write', '46', '1'),
	-- RefreshAuditLogCounter: the count of records ReadAuditLogRecord will get
	(85, 26, 15, 'Read', '', ''),
	-- ReadAuditLogRecord: answered by auditLogCount notifications on auditLogRecord, 20 bytes
	-- each (time mm dd yy hh mi, type, user name 12, request code, status)
	(86, 27, 2, 'Write', '45', ''),
	-- SetRssiInRange, SetRssiOutRange: "Set Device Range" with the range flag as text
	(87, 28, 10, 'Write', '1', ''), (88, 28, 2, 'Write', '7', '1'),
	(89, 29, 10, 'Write', '0', ''), (90, 29, 2, 'Write', '7', '1');

-- Key fob steps. isKeyFobAlreadyConfigured: 1 when the fob is configured for the written lock
-- serial, 2 when not; ConfigureKeyFob binds the fob to that serial and the written invite code.
INSERT INTO OperationSequence VALUES
	(101, 101, 26, 'Read', '', ''),
	(102, 102, 22, 'Write', '', ''), (103, 102, 24, 'Write', '1', '1'),
	(104, 103, 23, 'Read', '', ''),
	(105, 104, 5, 'Write', '', ''), (106, 104, 6, 'Write', '', ''), (107, 104, 7, 'Write', '', ''),
	(108, 104, 11, 'Write', '', ''), (109, 104, 2, 'Write', '4', '1'),
	(110, 105, 23, 'Write', '', ''), (111, 105, 24, 'Write', '2', '1');

-- The smart safe runs the deadbolt's commands on the same characteristics.
INSERT INTO OperationType (ID, OperationName, DeviceId)
	SELECT ID + 200, OperationName, 2 FROM OperationType WHERE DeviceId = 1 ORDER BY ID;
INSERT INTO OperationSequence (ID, OperationId, CharId, Operation, Value, ExpectedValue)
	SELECT ID + 200, OperationId + 200, CharId, Operation, Value, ExpectedValue
	FROM OperationSequence WHERE OperationId < 100 ORDER BY ID;
