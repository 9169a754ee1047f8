// The distribution site: a WebDAV folder served on loopback by the npm package webdav-server,
// with one user, keeping the files in a folder on disk. With a certificate and its key it serves
// HTTPS.
// Usage: node server.js [ADDRESS:]PORT ROOT_FOLDER USER PASSWORD [CERT_FILE KEY_FILE]
const fs = require('fs');
const webdav = require('webdav-server').v2;

const [listen, root, user, password, cert, key] = process.argv.slice(2);
const [address, port] = listen.includes(':') ? listen.split(':') : ['127.0.0.1', listen];
fs.mkdirSync(root, { recursive: true });

const users = new webdav.SimpleUserManager();
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(users.addUser(user, password, false), '/', ['all']);

const server = new webdav.WebDAVServer({
  hostname: address,
  port: Number(port),
  https: cert ? { cert: fs.readFileSync(cert), key: fs.readFileSync(key) } : undefined,
  httpAuthentication: new webdav.HTTPBasicAuthentication(users, 'distribution site'),
  privilegeManager: privileges,
  rootFileSystem: new webdav.PhysicalFileSystem(root)
});
server.start(() => console.log('WebDAV site on ' + address + ':' + port + ' serving ' + root));
