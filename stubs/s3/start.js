// Stand-in for S3: s3rver on loopback, port S3_PORT (4568), creating the buckets in S3_BUCKETS.
// Runs a command given to it while up, and exits with its code.
const S3rver = require('s3rver');
const { spawn } = require('child_process');

const port = Number(process.env.S3_PORT || 4568);
const configureBuckets = (process.env.S3_BUCKETS || '').split(' ').filter(Boolean).map(name => ({ name }));
const directory = `${__dirname}/data`;
require('fs').mkdirSync(directory, { recursive: true });
const server = new S3rver({ address: '127.0.0.1', port, silent: true, directory, configureBuckets });

server.run().then(() => {
  console.log(`s3rver on http://localhost:${port}`);
  const [command, ...args] = process.argv.slice(2);
  if (command) spawn(command, args, { stdio: 'inherit' }).on('exit', code => server.close().then(() => process.exit(code)));
});
