// Stand-in backend: npm's parse-server on this machine's PostgreSQL, the Parse server the app's Parse SDK
// talks to (resources parse_url, parse_app, parse_key). cloud/main.js holds the server code the app calls.
process.env.PARSE_SERVER_LOGS_FOLDER = __dirname + '/../../target/parse-logs'; // read when required
const { ParseServer } = require('parse-server');

ParseServer.startApp({
  appId: 'ntaxi-app',
  clientKey: 'ntaxi-client-key',
  masterKey: 'ntaxi-master-key',
  databaseURI: 'postgres://ntaxi:ntaxi@localhost:5432/ntaxi',
  cloud: __dirname + '/cloud/main.js',
  allowClientClassCreation: true,
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
});
