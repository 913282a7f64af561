package jp.prisalio.sakurapocket.synctool;

public final class R {
	private R() {
	}
}
