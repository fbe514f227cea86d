// Stand-in for the app's hosted Parse backend, which is gone: parse-server from npm on PostgreSQL,
// with the app's cloud functions in cloud/main.js. Started by ./start.
const { ParseServer } = require('parse-server');

const options = {
    appId: 'YOUR_PARSE_APPLICATION_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    javascriptKey: 'local-javascript-key',
    masterKey: 'local-master-key', // for tests only
    databaseURI: 'postgres://postgres@127.0.0.1:5439/examifychat',
    serverURL: 'http://localhost:1337/parse',
    port: 1337,
    mountPath: '/parse',
    cloud: __dirname + '/cloud/main.js',
    directAccess: false,
    // Parse's hosted service let users read each other: a mentor reads its mentees.
    enforcePrivateUsers: false,
    // Stand-in for push delivery (GCM), an outside service: sends nothing on; each push stays in _PushStatus.
    push: {
        adapter: {
            getValidPushTypes: () => ['android', 'ios'],
            send: (body, installations) => Promise.resolve(installations.map(() => ({ transmitted: false }))),
        },
    },
};

// PostgreSQL fails a query on a column that no row has made yet: make the ones that the app queries.
const user = { __type: 'Pointer', className: '_User', objectId: 'none' };
const columns = { _User: { mentor: user, isMentor: false, newChats: 0 }, _Installation: { user: user } };

const server = new ParseServer(options);
server.startApp(options).then(async () => {
    const schema = await server.config.databaseController.loadSchema();
    for (const className in columns) await schema.validateObject(className, columns[className]);
    console.log('ready');
});
