/*
 * Package-private download lifecycle states, from New to Canceled, Fail or Success.
 */
package cn.briletia.common.net;

enum DownloadStatus {
	New,
	Started,
	Canceled,
	Fail,
	Success
}
